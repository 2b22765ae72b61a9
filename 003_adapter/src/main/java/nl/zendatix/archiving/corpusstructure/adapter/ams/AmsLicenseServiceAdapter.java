/*
 * Resolves a license link by unwrapping the core AmsLicense and passing its LAT License to the LAT
 * license service.
 */
package nl.zendatix.archiving.corpusstructure.adapter.ams;

import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsLicense;
import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsLicenseService;
import nl.zendatix.lat.ams.service.LicenseService;

public class AmsLicenseServiceAdapter implements AmsLicenseService {

    private final LicenseService licenseService;

    public AmsLicenseServiceAdapter(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public String getLicenseLink(AmsLicense license) {
        // The cast requires licenses produced by this adapter layer, as
        // AmsAuthorizationServiceAdapter returns; any other AmsLicense implementation throws
        // ClassCastException here.
        final AmsLicenseAdapter adapterLicense = (AmsLicenseAdapter) license;
        return licenseService.getLicenseLink(adapterLicense.getLicense());
    }

}
