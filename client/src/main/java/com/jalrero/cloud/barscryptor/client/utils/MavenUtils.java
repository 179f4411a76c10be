/*
 * Collects application identity for display: the Maven version, name and artifact id from the
 * packaged or working-directory pom.xml, plus the build time and commit from Spring Boot
 * BuildProperties, plus the local host address and name. Each value is resolved once in the
 * constructor and stored in a final field. Any source that is missing or fails leaves its fields
 * at "UNKNOWN" rather than failing bean creation.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * class contains application information - version, name, artifact id from maven
 * and build properties
 */

@Slf4j
@Service
public class MavenUtils {

    private static final String UNKNOWN = "UNKNOWN";
    /**
     * maven project version
     */
    @Getter
    private final String version;

    /**
     * maven project name
     */
    @Getter
    private final String name;

    /**
     * maven artifact id
     */
    @Getter
    private final String artifactId;

    /**
     * Java application build time
     */
    @Getter
    private final String buildTime;

    /**
     * built commit id
     */
    @Getter
    private final String commit;

    /**
     * local host address
     */
    @Getter
    private final String hostIp;

    /**
     * local host name
     */
    @Getter
    private final String hostName;


    /**
     * BuildProperties is optional here, so it may be null; then the build time and commit fall
     * back to UNKNOWN.
     */
    public MavenUtils(@Autowired(required = false) BuildProperties buildProperties) {

        // A null model means the pom could not be found or parsed (getPomModel logs the cause), so
        // all three Maven fields become UNKNOWN.
        Model pomModel = this.getPomModel();
        if (pomModel != null) {
            this.version = pomModel.getVersion();
            this.name = pomModel.getName();
            this.artifactId = pomModel.getArtifactId();
        } else {
            this.version = UNKNOWN;
            this.name = UNKNOWN;
            this.artifactId = UNKNOWN;
        }

        if (buildProperties != null) {
            // Build time is rendered as an ISO zoned date-time in the JVM's default zone, so the
            // same build shows different offsets on different machines.
            DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME.withZone(ZoneId.systemDefault());

            buildTime = formatter.format(buildProperties.getTime());
            // A missing "commit" property yields null here, which cropCommit turns into UNKNOWN.
            commit = cropCommit(buildProperties.get("commit"));
        } else {
            this.buildTime = UNKNOWN;
            this.commit = UNKNOWN;
        }



        // Locals are needed because a final field cannot be assigned both in the try block and
        // again in the catch; each field is set exactly once after the try.
        String hostIp;
        String hostName;

        try {
            InetAddress inetAddress = InetAddress.getLocalHost();

            hostIp = inetAddress.getHostAddress();
            hostName = inetAddress.getHostName();
        } catch (Exception e) {
            hostIp = UNKNOWN;
            hostName = UNKNOWN;
        }

        this.hostIp = hostIp;
        this.hostName = hostName;
    }


    /**
     * Keeps at most the first 11 characters: a 16-character id "abcdef0123456789" becomes
     * "abcdef01234", while a 7-character id is returned whole.
     */
    private String cropCommit(String commit) {
        if (commit == null) {
            return UNKNOWN;
        }

        int valueLength = commit.length();
        int lastIndex = valueLength > 11 ? 11 : valueLength;

        return commit.substring(0, lastIndex);
    }

    /**
     * the method deserializes pom model
     * @return {@link Model}
     */
    private Model getPomModel() {
        // The packaged jar carries the pom under this META-INF path; when it is absent, as when
        // running from sources, the pom.xml in the working directory is read instead.
        String pathToPom = "META-INF/maven/com.jalrero.cloud.barscryptor/client/pom.xml";
        Model model = null;
        try {
            MavenXpp3Reader reader = new MavenXpp3Reader();

            if (new ClassPathResource(pathToPom).exists()) {

                try (InputStreamReader in = new InputStreamReader(new ClassPathResource(pathToPom).getInputStream())) {
                    model = reader.read(in);
                }

            } else {

                model = reader.read(new FileReader("pom.xml"));
            }

        } catch (XmlPullParserException | IOException e) {
            log.error(e.getLocalizedMessage(), e);
        }

        return model;
    }
}
