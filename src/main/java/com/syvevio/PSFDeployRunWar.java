/*
 * Maven goal that runs init and addManifestToWar, writes a repos file for the local Maven
 * repository, then runs one script built from three generated fragments through getPoshCommand;
 * any exception fails the build as a MojoExecutionException.
 */
package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Deploys the WAB and runs an administration node
 *
 * @goal wdr
 */
public class PSFDeployRunWar extends AbstractPSFMojo {

    @Override
    public void execute() throws MojoExecutionException {
        try {
            printInitialDivision();
            System.out.println("Deploying project's system.xml and running Administration node. Add further nodes with:\n\n$ mvn psf:run\n");
            printInitialDivision();

            init();

            addManifestToWar();

            createReposFile(getMavenRepoDir());
            // Fragments run in concatenation order: the repository script first, then log
            // configuration, then the deploy script.
            String script = getRepoScript(getMavenRepoDir())
                    + getLogConfigScript()
                    + createDeployScript();
            runScript(script, getPoshCommand());

        } catch (IOException ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to deploy.", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to deploy.", ex);
        }
    }
}
