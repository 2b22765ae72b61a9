package nl.zendatix.archiving.corpusstructure.service;

/**
 * Archive settings, supplied by the hosting application.
 */
public interface ApplicationSettings {

    String getAmsUrl();

    String getMetadataSearchUrl();

    String getArchiveName();

    String getPrefixes();

    String getHttpRoot();

    String getLocalFsRoot();

    String getTypeCheckerConfigurationFile();
}
