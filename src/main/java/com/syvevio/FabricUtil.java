/*
 * Runs the fabric shell command as an external process, feeding it a script file or any input
 * stream as stdin and copying its output and error to the console; runFabric only opens the file
 * and delegates to runFabricFromInputStream.
 */
package com.syvevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.codehaus.plexus.util.cli.Commandline;
import org.codehaus.plexus.util.cli.StreamConsumer;
import org.codehaus.plexus.util.cli.WriterStreamConsumer;

public class FabricUtil {

	/**
	 * Helper that runs the main fabric launch command with the contents of a
	 * script file as its stdin.
	 * 
	 * @param commandLineString
	 * @param script
	 *            stdin passed to shell.
	 * @throws MojoExecutionException
	 */
	public static void runFabric(final String commandLineString, final File script) throws MojoExecutionException {
		// The stream is closed only after runFabricFromInputStream returns, which happens after
		// the process finishes and the wait ends.
		try (final FileInputStream systemIn = new FileInputStream(script)) {
			runFabricFromInputStream(commandLineString, systemIn);
		} catch (final IOException e) {
			e.printStackTrace();

			throw new MojoExecutionException("Failed to execute command line, I/O exception.", e);
		}
	}

	/**
	 * 
	 * @param commandLineString
	 * @param systemIn
	 * @throws MojoExecutionException
	 */
	public static void runFabricFromInputStream(final String commandLineString, final InputStream systemIn)
			throws MojoExecutionException {
		try {
			final StreamConsumer systemOut = new WriterStreamConsumer(new OutputStreamWriter(System.out));
			final StreamConsumer systemErr = new WriterStreamConsumer(new OutputStreamWriter(System.err));

			System.out.println("Executing " + commandLineString);
			// Blocks until the process exits; its exit code is not inspected here.
			CommandLineUtils.executeCommandLine(new Commandline(commandLineString), systemIn, systemOut, systemErr,
					-1);
			// Adds a further 100-second wait after the process ends before control returns to the
			// goal.
			Thread.sleep(100000);
		} catch (final CommandLineException x) {
			x.printStackTrace();
			throw new MojoExecutionException("Failed to execute command line.", x);
		} catch (final InterruptedException e) {
			// An interrupt during the wait ends the call normally, without raising an error.
			return;
		}
	}
}
