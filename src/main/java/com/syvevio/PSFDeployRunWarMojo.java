/*
 * Deploys a WAR onto a new admin instance: it turns the exploded WAR into a bundle, renders
 * system.xml from a Velocity template, then runs a script that serves outputDirectory and deploys
 * from it. The Velocity engine is set up once per mojo instance in the constructor, and
 * buildSystemXML has to run before the script because the script imports the system.xml it writes.
 */
package com.syvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Turns the project's WAR into a bundle, generates a system.xml for it and
 * deploys it onto a new admin fabric instance.
 * 
 * @goal deploywar
 * @requiresDependencyResolution
 * @requiresDirectInvocation
 * @aggregator
 */
public class PSFDeployRunWarMojo extends AbstractPSFMojo {
	private VelocityEngine velocity;
	public PSFDeployRunWarMojo() {
		ExtendedProperties extendedProperties = new ExtendedProperties();
		// The properties are read from the classpath root; if reading fails, the trace is printed
		// and the engine is still initialised with whatever was loaded.
		try (InputStream properties = AbstractPSFMojo.class.getResourceAsStream("/psf-velocity.properties")) {
			extendedProperties.load(properties);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		velocity = new VelocityEngine();
		velocity.setExtendedProperties(extendedProperties);
		velocity.init();
	}

	/* 
	 * (non-Javadoc)
	 * @see org.apache.maven.plugin.Mojo#execute()
	 */
	public void execute()  throws MojoExecutionException {

		try {
			printInitialDivision();
			System.out.println("Deploying project's system.xml and running Administration node. Add further nodes with:\n" +
			"\n$ mvn psf:run\n");
			printInitialDivision();

			init();

			// Writes the WAB jar into the build directory, which createDeployWarScript later
			// indexes and serves.
			addManifestToWar();
			
			System.out.println("Building system.xml");
			// Writes outputDirectory/system.xml, the file that createDeployWarScript imports.
			buildSystemXML();
			String script = getLogConfigScript() +
			createDeployWarScript();

			runScript(script, getPoshCommand());
		} catch (final IOException e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to deploy.", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MojoExecutionException("Failed to deploy.", e);
		}
	}

	private void buildSystemXML() throws MojoExecutionException, IOException {
		VelocityContext context = new VelocityContext();
		// The template sees two variables: systemName, which is the artifactId, and symbolicName,
		// which is groupId.artifactId.
		context.put( "systemName", getSystemName());
		context.put( "symbolicName", getSymbolicName());
		
		Template template = null;
		
		try
		{
		  // The template name is resolved by the resource loaders configured from
		  // psf-velocity.properties.
		  template = velocity.getTemplate( "war-system.vm" );
		}
		catch ( Exception e){
			// Not found, parse and method errors alike
			throw new MojoExecutionException("Error building system.xml file", e);
		}
		// Write the merged template to system.xml
		FileWriter writer = new FileWriter(new File( this.outputDirectory, "system.xml"));
		// Merging writes the rendered template into the system.xml opened above.
		template.merge( context, writer );
		writer.close();
	}

	private String getSystemName() {
		return this.project.getArtifactId();
	}
}
