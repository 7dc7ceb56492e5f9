package com.syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * run the project's artefact against the live Fabric(); demonstrates how the bundle would run if deployed to fabric(); mainly to check that service loading etc works. 
 * Primarily for developers actively working on a codebase ;-)
 * <p>
 * <i>Note: Breathes phrase 'In-Container testing'.</i>
 * 
 * @goal runbundlelocally
 * @requiresDependencyResolution
 */
public class PSFRunBundleLocallyMojo extends AbstractPSFMojo {

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {		
		System.out.println("Validating.");
		init();

		printInitialDivision();
		
		// Dependencies are copied into target/tmp_repo, which is indexed and served in place of
		// the local Maven repository.
		final File tmpRepo = new File(outputDirectory, "tmp_repo");
		tmpRepo.mkdirs();
		copyDependencies(tmpRepo);
		
		try {
			final Artifact artifact = project.getArtifact();
			System.out.println(osgiSymbolicName);

			// find only resolves the artifact's path here; the file is printed and not passed to
			// the script.
			final File file = localRepository.find(artifact).getFile();
			System.out.println(file);
			// The bundle is added by osgiSymbolicName, so it must match the Bundle-SymbolicName of
			// the built artifact.
			String script = getRepoScript(tmpRepo) + 
			getLogConfigScript() +
			"nim repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n" + 
			"repos\n" + 
			"log-config -l debug\n" +
			"nim add " + osgiSymbolicName + "@active\n";
			
			runScript(script, getPoshCommand());
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to deploy.", e);
		} 
		printDivision();
	}
}
