/*
 * Entity that links an asset id to a tenant id. The entity's own id lives in the Entity superclass
 * and is passed up by the constructor.
 */
package com.tellario.spark.model.marketplace;

import com.tellario.core.model.Entity;

/**
 * A tenant's subscription to an asset another instance offers on the marketplace.
 */
public class AssetTenantSubscription extends Entity {

    private long assetId;
    private long tenantId;

    public AssetTenantSubscription() {
    }

    /**
     * The boxed id goes to Entity. The asset and tenant ids are primitive longs, so the empty
     * constructor leaves them at zero.
     */
    public AssetTenantSubscription(Long id, long assetId, long tenantId) {
        super(id);
        this.assetId = assetId;
        this.tenantId = tenantId;
    }

    public long getAssetId() {
        return assetId;
    }

    public void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
}
