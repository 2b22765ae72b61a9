package nl.zendatix.archiving.corpusstructure.core.service.ams;

/**
 * The access management's license service as the corpus structure sees it.
 */
public interface AmsLicenseService {

    /**
     * @param license a license from AmsAuthorizationService
     * @return the URL where the license text can be read
     */
    String getLicenseLink(AmsLicense license);
}
