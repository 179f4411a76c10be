/*
 * Bundles the settings CertificationPathValidator reads: whether to skip revocation checking, the
 * revocation checker's parameters, and an optional path builder. The builder is pushed into the
 * revocation parameters when they have none of their own, through setCertPathBuilder, which the
 * three-argument constructor and setRevocationCheckerParams both call.
 */
package com.lorrivel.ccx509.core.pkix;

public class CertificationPathValidatorParameters {
    private boolean skipRevocationCheck;
    private CertificateRevocationCheckerParameters revocationCheckerParams;
    private CertificationPathBuilder pathBuilder;

    /**
     * Keeps the revocation parameters object exactly as passed, unlike the three-argument
     * constructor and the setter, which build a new one from it.
     */
    public CertificationPathValidatorParameters(boolean skipRevocationCheck, CertificateRevocationCheckerParameters revocationCheckerParams) {
        this.skipRevocationCheck = skipRevocationCheck;
        this.revocationCheckerParams = revocationCheckerParams;
        this.pathBuilder = null;
    }

    public CertificationPathValidatorParameters(boolean skipRevocationCheck, CertificateRevocationCheckerParameters revocationCheckerParams, CertificationPathBuilder pathBuilder) {
        this.skipRevocationCheck = skipRevocationCheck;
        // revocationCheckerParams must be assigned before setCertPathBuilder runs, because that
        // method reads it.
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters(revocationCheckerParams);
        this.setCertPathBuilder(pathBuilder);
    }

    /**
     * Defaults: revocation is checked, revocation parameters are newly built, and no builder is
     * set.
     */
    public CertificationPathValidatorParameters() {
        this.skipRevocationCheck = false;
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters();
        this.pathBuilder = null;
    }

    public boolean getSkipRevocationCheck() {
        return skipRevocationCheck;
    }

    public void setSkipRevocationCheck(boolean skipRevocationCheck) {
        this.skipRevocationCheck = skipRevocationCheck;
    }

    public CertificateRevocationCheckerParameters getRevocationCheckerParams() {
        return revocationCheckerParams;
    }

    public void setRevocationCheckerParams(CertificateRevocationCheckerParameters params) {
        // A builder set earlier is carried into the new instance unless it already has its own.
        this.revocationCheckerParams = new CertificateRevocationCheckerParameters(params);
        this.setCertPathBuilder(this.pathBuilder);
    }

    /**
     * A null builder clears only this object's field, and a builder already present in the
     * revocation parameters is never replaced: if they hold builder A and B is set here,
     * pathBuilder becomes B while the revocation parameters keep A.
     */
    public void setCertPathBuilder(CertificationPathBuilder pathBuilder) {
        this.pathBuilder = pathBuilder;

        if (pathBuilder != null && this.revocationCheckerParams.getCertPathBuilder() == null) {
            this.revocationCheckerParams.setCertPathBuilder(pathBuilder);
        }
    }

    public CertificationPathBuilder getCertPathBuilder() {
        return pathBuilder;
    }
}
