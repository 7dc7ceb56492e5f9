package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Start a normal fabric instance.
 * 
 * @goal run
 */
public class PSFRunMojo extends AbstractPSFMojo {


	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {		
		System.out.println("Running normal PSF instance.");
		init();

		printInitialDivision();
		
		try {
			// The second line has no trailing newline; it is still the last line of the script
			// file.
			final String script = "fibre -d \n" + 
			"echo Fabric instance ready.";
			runScript(script, getPoshCommand());
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to create temporary file.", e);
		}
		// This prints as soon as runFabric returns, before the long sleep below.
		System.out.println("Shutdown");
		try {
			// Interrupt this frame if you wanna end it all
			Thread.sleep(100000000L);
		} catch (final InterruptedException e) {
			Thread.interrupted();
		}
	}
}
