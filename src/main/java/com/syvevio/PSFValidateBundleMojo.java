/*
 * Serves the local Maven repository on port 9085, registers its index in the shell, raises logging
 * to debug and then adds the project's bundle by its symbolic name, so resolution runs against the
 * live repository.
 */
package com.syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Validate the project's artefact against the live Fabric; primarily for
 * developers actively working on a codebase ;-)
 * 
 * @goal validatebundle
 * @requiresDependencyResolution
 */
public class PSFValidateBundleMojo extends AbstractPSFMojo {

    public void execute()  throws MojoExecutionException {
        System.out.println("Validating.");
        init();

        printInitialDivision();
        
        try {
            final Artifact artifact = project.getArtifact();
            System.out.println(osgiSymbolicName);

            // The artifact's file in the local repository is looked up and printed only; the
            // script refers to the bundle by symbolic name instead.
            final File file = localRepository.find(artifact).getFile();
            System.out.println(file);
            // The repository server has to start before nim repos loads maven_repo.xml from the
            // 9085 URL.
            String script = getRepoScript(getMavenRepoDir()) + 
            getLogConfigScript() +
            "nim repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n" + 
            "repos\n" + 
            " log-config -l debug\n" +
            "nim add -dtpv " + osgiSymbolicName + "\n";
            
            // Runs under posh --noshutdown using the fabricHome resolved by init.
            runScript(script, getPoshCommand());
        } catch (final IOException e) {
            e.printStackTrace();
            throw new MojoExecutionException("Failed to deploy.", e);
        } 
        printDivision();
    }
}
