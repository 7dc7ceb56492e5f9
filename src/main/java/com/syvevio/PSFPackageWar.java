/*
 * Maven goal that only prints a banner naming getWABName, calls init and then addManifestToWar,
 * and prints a closing division; it runs no script.
 */
package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Create a valid WAB from the WAR file
 *
 * @goal wpk
 */
public class PSFPackageWar extends AbstractPSFMojo {

    @Override
    public void execute() throws MojoExecutionException {

        try {

            printInitialDivision();
            System.out.println("Converting WAR to deployable bundle, it is now: " + getWABName() + "");

            init();

            addManifestToWar();

            printDivision();

        } catch (IOException ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to package.", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to package.", ex);
        }
    }
}
