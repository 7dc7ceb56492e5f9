package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Injects necessary OSGi headers to turn a WAR into a WAB.
 * 
 * @goal packagewar
 */
public class PSFPackageWarMojo extends AbstractPSFMojo {

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {		
		try {
			printInitialDivision();
			// The name printed is computed before init, but it only reads project fields, so it
			// matches the file written below.
			System.out.println("Converting WAR to deployable bundle, it is now: " + getWABName() + "");
			init();
			addManifestToWar();
			printDivision();
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to package.", e);
		} catch (final Exception e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to package.", e);
		}
	}
}
