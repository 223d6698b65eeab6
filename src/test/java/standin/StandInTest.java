package standin;

import com.tellario.core.model.ImmutableWebBaseUrl;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.identity.BasePrincipal;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs each test against a platform stand-in of its own, started from stubs/data/platform.json on
 * a free port, with a principal signed in to it.
 */
public abstract class StandInTest {

    protected PlatformStandIn standIn;
    protected WebBaseUrl webBaseUrl;

    @BeforeEach
    void startStandInAndSignIn() throws Exception {
        standIn = new PlatformStandIn(Path.of("stubs/data/platform.json"), 0);
        webBaseUrl = new ImmutableWebBaseUrl(standIn.getAuthToken(), WebBaseUrl.getOrgsBaseUri(standIn.getHostName(), standIn.getSessionString()),
                null, Map.of(), Map.of());
        BasePrincipal principal = new BasePrincipal(standIn.getData().tenantId);
        principal.setProperty("zsaws.webBaseUrl", webBaseUrl);
        BasePrincipal.setCurrentPrincipal(principal);
    }

    @AfterEach
    void signOutAndStopStandIn() throws Exception {
        BasePrincipal.removeCurrentPrincipal();
        standIn.close();
    }
}
