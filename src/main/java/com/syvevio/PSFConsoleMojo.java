package com.syvevio;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Opens an interactive posh console reading from this terminal.
 * 
 * @goal console
 */
public class PSFConsoleMojo extends AbstractPSFMojo {

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {   	
		System.out.println("Running console.");
		init();
		// Starts posh without --noshutdown, reading from the terminal, so the console lasts as
		// long as the user keeps it open.
		FabricUtil.runFabricFromInputStream(fabricHome + File.separatorChar + "bin" + File.separatorChar + "posh", System.in);
		System.out.println("Shutdown");
	}
}
