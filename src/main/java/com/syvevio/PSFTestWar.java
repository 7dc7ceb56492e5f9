/*
 * Maven goal that runs init and addManifestToWar, then builds a newline-separated command script
 * that indexes the build directory under the artifact id, loads two repositories, adds the bundle
 * by symbolic name and OSGi version, and passes it to runScript with getPoshCommand.
 */
package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Create a WAB from the WAR file and load it into a single fabric node for testing
 *
 * @goal wte
 */
public class PSFTestWar extends AbstractPSFMojo {

    @Override
    public void execute() throws MojoExecutionException {

        try {

            printInitialDivision();
            System.out.println("OSGi-ing the WAR ");
            printInitialDivision();


            init();

            addManifestToWar();
            System.out.println("Basic test, loading into a single node of the fabric.");

            printDivision();

            String name = project.getArtifactId();

            // Each command ends in a newline, so later appends start on their own line; the cd
            // makes the relative "." in the index line mean the build directory.
            String testScript = "cd " + project.getBuild().getDirectory() + "\n"
                    + "index  " + name + " .\n";



            testScript += "repos -l springdm:1.2\n";
            testScript += "repos -l " + name + ".xml\n";

            testScript += "nim add -tpv osgi.active.bundle/" + getSymbolicName() + ":" + getOSGIVersion() + "\n";

            testScript += "echo Now, wash your hands and then visit http://localhost:9000/" + name +"\n";

            runScript(testScript, getPoshCommand());
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to deploy.", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MojoExecutionException("Failed to deploy.", ex);
        }
    }
}
