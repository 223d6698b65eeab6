package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.spark.model.marketplace.AssetTenantSubscription;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class ContextMarketplaceClientTest extends StandInTest {

    @Test
    void subscriptionToAnInstanceIsStoredUnderANewId() {
        long subscriptionId = new ContextMarketplaceClient().subscribeInternal(new AssetTenantSubscription(null, 77L, 7L), 2L);
        // The instance is looked up first, so 99 raises NotFound and a 404 whose message the
        // client passes on as the cause.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> new ContextMarketplaceClient().subscribeInternal(new AssetTenantSubscription(null, 77L, 7L), 99L));
        assertEquals("HTTP status 404: instance 99 does not exist", failure.getCause().getMessage());
        // Because that lookup happens before an id is taken, the refused call for 99 uses no id
        // and the next subscription gets the one right after the first.
        assertEquals(subscriptionId + 1, new ContextMarketplaceClient(false).subscribeInternal(new AssetTenantSubscription(null, 78L, 7L), 1L));
    }
}
