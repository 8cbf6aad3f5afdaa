package com.atlassian.fusion.aci.client;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.RemoteApplicationClientException;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This interface is the collection of operations that we can call to
 * communicate with the remote app.
 */
@ParametersAreNonnullByDefault
public interface RemoteApplicationClient {

    /**
     * Performs a remote uninstall of the addon.
     * @param aciApplication the ACI application for the product
     * @param installation the installation for the plugin to uninstall
     */
    public void doRemoteUninstall(ConnectApplication aciApplication, Installation installation)
            throws RemoteApplicationClientException;

    /**
     * Check shared secret against a remote installation and return.
     * Return true if valid.
     */
    public boolean isValidSharedSecret(ConnectApplication aciApplication, Installation installation)
            throws RemoteApplicationClientException;
}
