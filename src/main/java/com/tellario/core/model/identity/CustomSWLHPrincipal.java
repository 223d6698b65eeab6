package com.tellario.core.model.identity;

import com.tellario.core.model.WebBaseUrl;

import java.time.ZoneId;
import java.util.Locale;

/**
 * The principal an agent handles a message as: the platform URL signed with the message's token,
 * with the agent's time zone and locale.
 */
public class CustomSWLHPrincipal extends BasePrincipal {

    private final ZoneId zoneId;
    private final Locale locale;

    public CustomSWLHPrincipal(WebBaseUrl webBaseUrl, ZoneId zoneId, Locale locale) {
        super(null);
        setProperty("zsaws.webBaseUrl", webBaseUrl);
        this.zoneId = zoneId;
        this.locale = locale;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public Locale getLocale() {
        return locale;
    }
}
