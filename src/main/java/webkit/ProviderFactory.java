package webkit;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * The WebView provider's entry points, seen through the boundary interfaces.
 */
public interface ProviderFactory {
    /**
     * The test shows the provider may return an InvocationHandler here, presented as this
     * interface.
     */
    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();

    /** The names of the features the provider supports. */
    String[] supportedFeatures();
}
