package com.syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Serve the local maven repository and start a fabric controller instance
 * that systems can be deployed onto.
 * 
 * @goal validate
 * @requiresDependencyResolution
 */
public class PSFRunControllerMojo extends AbstractPSFMojo {

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {	
		System.out.println("Running controller instance, the psf:deploy command needs one of these to be running to function.");
		init();

		printInitialDivision();
		
		try {
			final File mavenRepoDir = getMavenRepoDir();
			System.out.println("Local repo is " + mavenRepoDir);
			final String script = getRepoScript(mavenRepoDir) + 
			"echo Creating fabric.\n" +
			"fibre -I\n" +
			"echo Connecting to fabric.\n" +
			"fabric:connect\n" +
			"echo Controller running, ready for deployment using psf:deploy.\n";

			// Written before the script runs, so the file server finds it on start-up.
			createReposFile(mavenRepoDir);
			runScript(script, getPoshCommand());
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to create temporary file.", e);
		}
		try {
			// Keeps the goal alive for roughly 27 hours after runFabric returns. An interrupt
			// clears the flag and returns without printing the shutdown line.
			Thread.sleep(100000000); // sleep right until termination
		} catch (final InterruptedException e) {
			Thread.interrupted();
			return;
		}		
		System.out.println("Controller Shutdown");
	}
}
