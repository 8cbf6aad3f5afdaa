/*
 * Records one principal's installation as its install payload, an optional uninstall payload and a
 * lifecycle stage, built only through the nested Builder. Principal, client key, shared secret and
 * base URL are not stored; they are read from the install payload on each call. from() loads an
 * existing installation into a builder, so a caller can change one field, such as the stage, and
 * build a new value. equals and hashCode cover all three fields.
 */
package com.atlassian.fusion.aci.api.model;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * One installation of a Connect application for a principal: the payloads received for it and its
 * lifecycle stage. Built through {@link #builder()} or copied through {@link #from(Installation)}.
 */
public class Installation {

    public enum LifeCycleStage {
        PENDING_VERIFICATION,
        INSTALLED,
        UNINSTALLED
    }

    private final InstallPayload installPayload;
    /**
     * The Builder defaults this to Optional.empty(), so an installation with no uninstall callback
     * holds an empty Optional, not null.
     */
    private final Optional<UninstallPayload> uninstallPayload;
    private final LifeCycleStage lifeCycleStage;

    /**
     * Private, so the Builder is the only way to create one. Nothing is checked here, and a
     * builder left without an install payload or stage passes null straight through.
     */
    private Installation(final Builder builder) {
        this.installPayload = builder.installPayload;
        this.uninstallPayload = builder.uninstallPayload;
        this.lifeCycleStage = builder.lifeCycleStage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder from(@Nonnull final Installation installation) {
        return new Builder()
                .setInstallPayload(installation.getInstallPayload())
                .setUninstallPayload(installation.getUninstallPayload())
                .setLifeCycleStage(installation.getLifeCycleStage());
    }

    public InstallPayload getInstallPayload() {
        return installPayload;
    }

    public Optional<UninstallPayload> getUninstallPayload() {
        return uninstallPayload;
    }

    public LifeCycleStage getLifeCycleStage() {
        return lifeCycleStage;
    }

    /**
     * Delegates on every call. With a null install payload, this getter and the four below throw
     * NullPointerException.
     */
    public String getPrincipalUuid() {
        return installPayload.getPrincipalUuid();
    }

    public String getPrincipalUsername() {
        return installPayload.getPrincipalUsername();
    }

    public String getClientKey() {
        return installPayload.getClientKey();
    }

    public String getSharedSecret() {
        return installPayload.getSharedSecret();
    }

    public String getBaseUrl() {
        return installPayload.getBaseUrl();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final Installation that = (Installation) o;
        // Objects.equals compares the Optional wrappers, so two empty ones are equal. The enum
        // stage compares by identity.
        return Objects.equals(installPayload, that.installPayload)
                && Objects.equals(uninstallPayload, that.uninstallPayload)
                && lifeCycleStage == that.lifeCycleStage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(installPayload, uninstallPayload, lifeCycleStage);
    }

    public static class Builder {
        private InstallPayload installPayload;
        private Optional<UninstallPayload> uninstallPayload = Optional.empty();
        private LifeCycleStage lifeCycleStage;

        private Builder() {
        }

        public Builder setInstallPayload(final InstallPayload installPayload) {
            this.installPayload = installPayload;
            return this;
        }

        public Builder setUninstallPayload(@Nonnull final Optional<UninstallPayload> uninstallPayload) {
            this.uninstallPayload = uninstallPayload;
            return this;
        }

        /**
         * Nullable convenience setter. A null argument becomes Optional.empty(), which clears any
         * uninstall payload set before.
         */
        public Builder setUninstallPayload(final UninstallPayload uninstallPayload) {
            return setUninstallPayload(Optional.ofNullable(uninstallPayload));
        }

        public Builder setLifeCycleStage(final LifeCycleStage lifeCycleStage) {
            this.lifeCycleStage = lifeCycleStage;
            return this;
        }

        public Installation build() {
            return new Installation(this);
        }
    }
}
