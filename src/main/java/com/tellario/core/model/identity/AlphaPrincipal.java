/*
 * Holds a signed-in user's names, email, ids, time zone and locale, and passes the tenant id and
 * custom properties up to the base principal. Every field here is final, so after construction
 * only the base principal's properties can change.
 */
package com.tellario.core.model.identity;

import java.time.ZoneId;
import java.util.Locale;

/**
 * A signed-in user of a tenant: who it is, where it works, and its time zone and locale.
 */
public class AlphaPrincipal extends BasePrincipal {

    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final Long userId;
    private final Long instanceId;
    private final ZoneId zoneId;
    private final Locale locale;

    public AlphaPrincipal(String userName, String firstName, String lastName, String email, Long tenantId, Long userId, Long instanceId,
                          ZoneId zoneId, MapPrincipalCustomProperties customProperties, Locale locale) {
        // The tenant id is the fifth argument but goes to the base class; because userId and
        // instanceId are also Long, a call that swaps them with it still compiles.
        super(tenantId, customProperties);
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.userId = userId;
        this.instanceId = instanceId;
        this.zoneId = zoneId;
        this.locale = locale;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public Locale getLocale() {
        return locale;
    }
}
