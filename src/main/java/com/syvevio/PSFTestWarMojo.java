package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * run the project's artefact against the live Fabric(); demonstrates how the war would run if deployed to fabric(); mainly to check that service loading etc works. 
 * Primarily for developers actively working on a codebase ;-)
 * <p>
 * <i>Note: Breathes phrase 'In-Container testing'.</i>
 * 
 * @goal testwar
 */
public class PSFTestWarMojo extends AbstractPSFMojo {

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {		
		try {
			printInitialDivision();
			System.out.println("OSGi-ing the WAR ");
			printInitialDivision();
			init();
			// The WAB must be written before the build directory is indexed, or the index will not
			// contain it.
			addManifestToWar();
			System.out.println("Basic test, loading into a single node of the fabric.");
			printDivision();
			// Index the build directory and install the WAB from it
			final String artifactId = this.project.getArtifactId();
			// The index and repos commands both use the artifact id, so the name given to index
			// must match the .xml passed to repos -l.
			String script = 
			"cd " + this.project.getBuild().getDirectory() + "\n" +
			"index  " + artifactId + " .\n" +
			"repos -l " + artifactId + ".xml\n" +
			"nim add -tpv " + "osgi.active.bundle/" + getSymbolicName() + ":" + getOSGIVersion() + "\n" +
			"echo Now, wash your hands and then visit http://localhost:9000/" + artifactId + "\n";

			runScript(script, getPoshCommand());
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to deploy.", e);
		} catch (final Exception e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to deploy.", e);
		}
	}
}
