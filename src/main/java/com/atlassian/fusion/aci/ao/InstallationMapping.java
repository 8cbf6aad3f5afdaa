/*
 * Active Objects entity for the INSTALLATION table, with one row per principal's installation of a
 * connect application. Each row stores the install and uninstall payloads as unlimited text, the
 * lifecycle stage, a client key that is unique across the table, and the owning
 * ConnectApplicationMapping. The constants name the columns for queries.
 */
package com.atlassian.fusion.aci.ao;

import com.atlassian.fusion.aci.api.model.Installation;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("INSTALLATION")
public interface InstallationMapping extends Entity {

    String CONNECT_APPLICATION_ID = "CONNECT_APPLICATION_ID";
    String PRINCIPAL_UUID = "PRINCIPAL_UUID";
    String INSTALL_PAYLOAD = "INSTALL_PAYLOAD";
    String UNINSTALL_PAYLOAD = "UNINSTALL_PAYLOAD";
    String LIFE_CYCLE_STAGE = "LIFE_CYCLE_STAGE";
    String CLIENT_KEY = "CLIENT_KEY";


    /**
     * This column has no index or unique constraint. One installation per principal and
     * application is enforced only by
     * ConnectApplicationMapping.retrieveInstallationMappingForPrincipalUuid, which throws when it
     * finds more than one.
     */
    String getPrincipalUuid();

    void setPrincipalUuid(String principalUuid);

    @StringLength(StringLength.UNLIMITED)
    String getInstallPayload();

    void setInstallPayload(String installPayload);

    @StringLength(StringLength.UNLIMITED)
    String getUninstallPayload();

    void setUninstallPayload(String uninstallPayload);

    Installation.LifeCycleStage getLifeCycleStage();

    void setLifeCycleStage(Installation.LifeCycleStage lifeCycleStage);

    ConnectApplicationMapping getConnectApplication();

    void setConnectApplication(ConnectApplicationMapping connectApplication);

    /**
     * The client key is unique across the whole table, not just within one application.
     */
    @Indexed
    @Unique
    String getClientKey();

    void setClientKey(String clientKey);


}
