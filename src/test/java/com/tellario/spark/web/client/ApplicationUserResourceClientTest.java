package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.WebBaseUrl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class ApplicationUserResourceClientTest extends StandInTest {

    @Test
    void rolesUniverseIsFilteredByEntityOnlyForAPositiveEntityType() {
        ApplicationUserResourceClient client = new ApplicationUserResourceClient(webBaseUrl);
        assertEquals(List.of("APP_GROUP_ADMIN", "APP_GROUP_VIEWER"), client.getCurrentRolesUniverse(1, 100L));
        assertEquals(List.of("APP_GROUP_ADMIN", "APP_GROUP_VIEWER", "APP_USER"), client.getCurrentRolesUniverse(null, null));
        assertEquals(List.of("APP_GROUP_ADMIN", "APP_GROUP_VIEWER", "APP_USER"), client.getCurrentRolesUniverse(0, null));
    }

    @Test
    void usersAndTheirEnrollmentRolesAreFoundWithOptionalParamsLeftOut() {
        ApplicationUserResourceClient client = new ApplicationUserResourceClient(webBaseUrl);
        // This client is built without a WebBaseUrl; the same URL also sits on the principal
        // StandInTest signs in, under zsaws.webBaseUrl.
        assertEquals("ann@example.com", new ApplicationUserResourceClient().getUserByName("ann").getEmail());
        assertEquals(List.of("INSTANCE_ADMIN"), client.getRolesByEnrollment(11L, 1L, null).getRoles());
        assertEquals(List.of("APP_USER"), client.getRolesByEnrollment(11L, 1L, 2001L).getRoles());
        assertEquals(List.of("TENANT_USER"), client.getRolesByEnrollment(12L, null, null).getRoles());
        assertThrows(RuntimeException.class, () -> client.getUserByName("nobody"));
    }

    @Test
    void cliTokenPointsAtThePlatform() {
        String cliToken = new ApplicationUserResourceClient(webBaseUrl).getTsCliToken();
        Map<?, ?> token = SerDeHelper.readValue(new String(Base64.getDecoder().decode(cliToken), StandardCharsets.UTF_8), Map.class);
        assertEquals(standIn.getHostName(), token.get("hostName"));
    }

    @Test
    void callsWithoutTheAuthTokenAreRefused() {
        WebBaseUrl signedOut = webBaseUrl.createNewWithRefreshedToken(null, standIn.getSessionString());
        RuntimeException failure = assertThrows(RuntimeException.class, () -> new ApplicationUserResourceClient(signedOut).getTsCliToken());
        assertEquals("HTTP status 401: not signed in", failure.getCause().getMessage());
    }
}
