// Stand-in for the WebView support library boundary, used so the app's code can run.
package org.chromium.support_lib_boundary;

public interface WebkitToCompatConverterBoundaryInterface {
}
