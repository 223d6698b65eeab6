/*
 * Builds persisted model objects for the model tests without any server. field and struct fill
 * their long constructors with fixed defaults, and customer and orders are built on top of them.
 * setCurrentPrincipal installs a principal carrying an instance and a root DAG context, for code
 * that reads the current principal.
 */
package com.tellario.spark.model;

import com.tellario.core.model.Instance;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.core.model.identity.BasePrincipalHelper;
import com.tellario.spark.model.datatype.persisted.AtomicDataTypePersisted;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructLookUpTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.ArrayList;
import java.util.List;

/**
 * Two structs to test on: customer (with an external id) and orders, whose customer field looks
 * customer up.
 */
public class ModelFixtures {

    /**
     * The field's code is "f" plus its id, so field(21, ...) gets code "f21". The name is passed
     * twice, and the remaining arguments are fixed.
     */
    public static StructFieldPersisted field(long id, String name, DataTypePersisted dataType, boolean isNullable) {
        return new StructFieldPersisted(id, "f" + id, name, dataType, false, isNullable, 0, name, null, null, false);
    }

    /**
     * The code is "s" plus the id, and one name argument gets "_api" appended, so struct 20
     * "orders" yields "s20" and "orders_api". The fields are copied into an ArrayList so the
     * struct holds a modifiable list.
     */
    public static StructTypePersisted struct(long id, String name, boolean isExternalIdNeeded, StructFieldPersisted... fields) {
        return new StructTypePersisted(id, "s" + id, new ArrayList<>(List.of(fields)), name, 1L, name + "_api", name, name, name, null,
                false, false, false, isExternalIdNeeded, null, false, false, false, false);
    }

    /**
     * Struct 10 needs an external id. Its external id field 12 is the only field here that is not
     * nullable.
     */
    public static StructTypePersisted customer() {
        return struct(10, "customer", true,
                field(11, "customer_id", new AtomicDataTypePersisted.IDTypePersisted(), true),
                field(12, "customer_external_id", new AtomicDataTypePersisted.ExternalIDTypePersisted(), false),
                field(13, "name", new AtomicDataTypePersisted.StringTypePersisted(), true));
    }

    /**
     * Fields keep argument order, not id order, so created_by (26) comes first. Amount and the
     * customer lookup are not nullable, and lookup 30 holds the given customer struct itself.
     */
    public static StructTypePersisted orders(StructTypePersisted customer) {
        return struct(20, "orders", false,
                field(26, "created_by", new AtomicDataTypePersisted.CreatedByPersisted(), true),
                field(21, "orders_id", new AtomicDataTypePersisted.IDTypePersisted(), true),
                field(22, "amount", new AtomicDataTypePersisted.LongTypePersisted(), false),
                field(23, "active", new AtomicDataTypePersisted.BooleanTypePersisted(), true),
                field(24, "is_deleted", new AtomicDataTypePersisted.IsDeletedPersisted(), true),
                field(25, "customer", new StructLookUpTypePersisted(30L, "l30", "customer_lookup", 1L, customer), false));
    }

    /**
     * Makes the current principal one of tenant 7 in instance "acme", working in a root DAG
     * context made from the marketplace or not.
     */
    public static void setCurrentPrincipal(boolean isRootCreatedFromMarketplace) {
        BasePrincipal principal = new BasePrincipal(7L);
        principal.setProperty(BasePrincipalHelper.CURRENT_INSTANCE_KEY, new Instance(1L, "acme"));
        principal.setProperty(BasePrincipalHelper.CURRENT_ROOT_DAG_CONTEXT_KEY, new DAGContext(2L, "G", isRootCreatedFromMarketplace));
        // Replaces whichever principal was current. Nothing in this class removes it afterwards.
        BasePrincipal.setCurrentPrincipal(principal);
    }
}
