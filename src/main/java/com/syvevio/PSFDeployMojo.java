package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Runs target/classes/system.xml to deploy the project's system onto a running
 * controller.
 * 
 * @goal deploy
 */
public class PSFDeployMojo extends AbstractPSFMojo {

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.maven.plugin.Mojo#execute()
     */
    public void execute() throws MojoExecutionException {
        System.out.println("Deploying.");
        init();

        printInitialDivision();
        
        try {
            // Logging policy comes first so log-config is active before the fabric is created and
            // connected.
            String script = getLogConfigScript() + createDeployScript();
            // Expects a controller already serving port 9085, as started by psf:validate.
            runScript(script, getPoshCommand());
        } catch (final IOException e) {
            e.printStackTrace();

            throw new MojoExecutionException("Failed to deploy.", e);
        }
        printDivision();
    }

}
