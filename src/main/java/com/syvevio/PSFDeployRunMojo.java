package com.syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Run target/classes/system.xml to deploy this system and start an admin
 * fabric instance.
 * 
 * @goal deployrun
 * @requiresDependencyResolution
 * @requiresDirectInvocation
 * @aggregator
 */
public class PSFDeployRunMojo extends AbstractPSFMojo {

    /* 
     * (non-Javadoc)
     * @see org.apache.maven.plugin.Mojo#execute()
     */
    public void execute()  throws MojoExecutionException {

    	printInitialDivision();
    	System.out.println("Deploying project's system.xml and running Administration node. Add further nodes with:\n" +
    			"\n$ mvn psf:run\n");
    	printInitialDivision();

    	init();

    	try {
    		// The repos file must exist before the server in the script starts serving the
    		// repository.
    		createReposFile(getMavenRepoDir());
    		// The script order matters: the repository is indexed and served before the deploy
    		// script fetches from localhost:9085.
    		String script = getRepoScript(getMavenRepoDir()) + 
    		getLogConfigScript() +
    		createDeployScript();

    		runScript(script, getPoshCommand());
    	} catch (final IOException e) {
    		e.printStackTrace();
    		throw new MojoExecutionException("Failed to deploy.", e);
    	} 
    }
}
