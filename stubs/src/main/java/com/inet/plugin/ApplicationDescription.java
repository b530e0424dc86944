// Stand-in of the host program's ApplicationDescription (the host is not available; see README.md): describes
// the application the plug-ins run in.
package com.inet.plugin;

public class ApplicationDescription {

    private final RemoteGuiInformation remoteGuiInformation;

    public ApplicationDescription( String productTitle ) {
        remoteGuiInformation = new RemoteGuiInformation( productTitle );
    }

    public RemoteGuiInformation getRemoteGuiInformation() {
        return remoteGuiInformation;
    }

    /**
     * What the browser GUI shows of the application.
     */
    public static class RemoteGuiInformation {

        private final String productTitle;

        RemoteGuiInformation( String productTitle ) {
            this.productTitle = productTitle;
        }

        public String getProductTitle() {
            return productTitle;
        }
    }
}
