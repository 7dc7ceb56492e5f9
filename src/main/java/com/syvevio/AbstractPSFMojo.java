/*
 * Shared base for the plugin goals that drive a fabric shell: it holds the injected Maven
 * parameters and components, fills in defaults in init, and builds script fragments that
 * subclasses join and pass to runScript. runScript prints the script, writes it to a temp file and
 * hands that file to FabricUtil as the stdin of the posh command. The repository fragments index a
 * directory and serve it on port 9085, and the deploy fragments read index files back from that
 * URL, so a server must already be running or be started earlier in the same script. init must run
 * before getPoshCommand or any use of osgiSymbolicName, because it fills both fields.
 */
package com.syvevio;

import aQute.lib.osgi.Analyzer;
import aQute.lib.osgi.Jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.Manifest;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Settings;
import org.codehaus.plexus.components.interactivity.InputHandler;
import org.codehaus.plexus.util.FileUtils;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * 
 * @aggregator
 */
public abstract class AbstractPSFMojo extends AbstractMojo {

	/**
	 * Base URL of the repository that getRepoScript serves and that the deploy and validate
	 * scripts read index files from; its port matches the 9085 passed to poshx:sfs.
	 */
	public static final String HTTP_LOCALHOST_9085_MAVEN_REPO = "http://localhost:9085/maven_repo/";

	/**
	 * The OSGi symbolic name of the bundle being created.
	 * 
	 * @parameter
	 */
	protected String osgiSymbolicName;

	/**
	 *
	 * Location of the folder containing the fabric executables.
	 * 
	 * @parameter expression="${home}"
	 * 			  default-value="$FABRIC_HOME"
	 * 
	 */
	protected String fabricHome;

	/**
	 *
	 * Location of the user home directory
	 * 
	 * @parameter expression="${user.home}"
	 * 
	 */
	protected String userHome;

	/**
	 * Location of the output directory.
	 * 
	 * @parameter expression="${project.build.directory}"
	 * 			  
	 */
	protected File outputDirectory;

	/**
	 * The local repository.
	 *
	 * @parameter expression="${localRepository}"
	 * @required
	 */
	protected ArtifactRepository localRepository;

	/**
	 * Input handler, needed for command line handling.
	 *
	 * @component
	 * @required
	 *
	 */
	protected InputHandler inputHandler;

	/**
	 * 
	 * @parameter expression="${project}"
	 * 			  
	 */
	protected MavenProject project;

	/**
	 * 
	 * @parameter expression="${settings}"
	 * 			  
	 */
	protected Settings settings;

	/**
	 * 
	 * @parameter expression="${session}"
	 * 			  
	 */
	protected MavenSession session;

	/**
	 * 
	 * @component
	 * 			  
	 */
	protected BuildPluginManager pluginManager;


	/**
	 * Initialize this MOJO.
	 */
	protected void init() {
		// Default to env variable
		if (fabricHome == null) {
			// Used only when no parameter value was injected; getenv returns null when the
			// variable is unset.
			fabricHome = System.getenv("FABRIC_HOME");
		}
		// The derived default is groupId.artifactId, so group org.demo and artifact app give
		// org.demo.app.
		if (osgiSymbolicName == null) {
			osgiSymbolicName = getSymbolicName();
		}
	}

	protected String getPoshCommand() {
		// Built with the platform separator, so fabricHome /opt/f on Unix gives /opt/f/bin/posh
		// --noshutdown; Commandline later splits this string into program and arguments.
		return fabricHome + File.separatorChar + "bin" + File.separatorChar + "posh --noshutdown";
	}


	/**
	 * @param script
	 * @return a temporary file holding the script
	 * @throws IOException
	 */
	protected File writeControllerScript(String script) throws IOException {
		// A new temp file per call, deleted when Maven exits.
		File scriptFile = File.createTempFile("controller", ".osh");
		// The file is removed only when the JVM exits, so it still exists while FabricUtil reads
		// it as stdin.
		scriptFile.deleteOnExit();
		FileUtils.fileWrite(scriptFile.getCanonicalPath(), script);
		return scriptFile;
	}


	/**
	 * Builds the script that indexes the given directory and serves it as an OSGi repository on port 9085.
	 */
	protected String getRepoScript(File repoDirFile) {
		// The steps run in order: index the directory with entries based at the 9085 URL, copy the
		// generated maven_repo.xml into that directory, then serve the directory on 9085, so the
		// index becomes reachable at the base URL plus maven_repo.xml.
		String repoDir = repoDirFile.getAbsolutePath();
		return "echo Building OSGi repository index.\n" + 
		"nim:index -b " + HTTP_LOCALHOST_9085_MAVEN_REPO + " -i maven_repo:1 " + repoDir + "\n" +
		"cp maven_repo.xml " + repoDir + "\n" +
		"echo Starting OSGi repository server.\n" +
		"poshx:sfs 9085 maven_repo " + repoDir + "\n";
	}


	protected File getMavenRepoDir() {
		// The base directory of the local repository is the directory that getRepoScript serves
		// and createReposFile writes into.
		return new File(localRepository.getBasedir());
	}


	protected String getLogConfigScript() {
		// Several goals put this fragment ahead of their main script, so the resolution policy for
		// the logging bundles and the info log level are in place before anything is deployed.
		return "nim:policy -R osgi.resolved.bundle/slf4j.api osgi.active.bundle/com.syvevio.util.logman\n" +
		"log-config -c\n log-config -l info\n";
	}


	/**
	 * Relies on a server at the 9085 URL for both fabric-maven.repos, written by createReposFile,
	 * and maven_repo.xml. It imports outputDirectory/classes/system.xml and deploys the system
	 * named artifactId plus .system, then reports status after 10 seconds and again after another
	 * 30.
	 */
	protected String createDeployScript() {
		return 
		"fibre -I\n" +
        "fabric:connect\n" +
        "fabric:repos -lmc " + HTTP_LOCALHOST_9085_MAVEN_REPO + "fabric-maven.repos\n" +
        "fabric:repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n " +
        "fabric:import -f " + outputDirectory.getAbsolutePath() + File.separatorChar + "classes" + File.separatorChar + "system.xml\n" + 
        "fabric:deploy " + project.getArtifactId() + ".system\n" + 
        "sleep 10\n" + 
        "fabric:status -V\n" +
        "sleep 30\n" + 
        "fabric:status -V\n";
	}
	
		
	/**
	 * A self-contained variant for WAR goals: it indexes and serves outputDirectory itself as
	 * war_repo on 9085 rather than the Maven repository. It imports system.xml straight from
	 * outputDirectory, not from its classes subfolder, and deploys a system named just artifactId.
	 */
	protected String createDeployWarScript() {
		return 
		"nim:index -b http://localhost:9085/war_repo/ -i war:1 " + outputDirectory.getAbsolutePath() + "\n" +
		"sleep 2\n" +
		"cp war.xml " + outputDirectory.getAbsolutePath() + "\n" +
		"echo Starting OSGi repository server.\n" +
        "poshx:sfs 9085 war_repo " + outputDirectory.getAbsolutePath() + "\n" +
		"fibre -I\n" +
        "fabric:connect\n" +
        "fabric:repos -lc http://localhost:9085/war_repo/war.xml\n " +
        "fabric:import -f " + outputDirectory.getAbsolutePath() + File.separatorChar + "system.xml\n" + 
        "fabric:deploy " + project.getArtifactId() + "\n" + 
        "sleep 10\n" + 
        "fabric:status -V\n" +
        "sleep 30\n" + 
        "fabric:status -V\n";
	}


	/**
	 * @param mavenRepoDir
	 * @throws IOException
	 */
	protected void createReposFile(File mavenRepoDir) throws IOException {
		// Placed in the served repository directory so createDeployScript can load it through the
		// 9085 URL; it names the maven_repo index, version 1, located at maven_repo.xml.
		File repoFile = new File(mavenRepoDir, "fabric-maven.repos");
		FileUtils.fileWrite(repoFile.getCanonicalPath(), "index.name: maven_repo\nmaven_repo;1:  " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml");
	}


	protected void printDivision() {
		System.out.println("-------------------------------------------------------------------------------");
	}

	protected void printInitialDivision() {
		System.out.println();
		System.out.println();
		printDivision();
		System.out.println();
	}


	/**
	 * @param command
	 * @param script
	 */
	protected void printScript(String command, String script) {
		// Printed as a shell here-document, command <<EOF, script, EOF, so the output shows
		// exactly what is fed to the process as stdin.
		System.out.println("The following is the script being generated \n");
		printDivision();
		System.out.println();
		System.out.println(command + " <<EOF\n");
		System.out.println(script);
		System.out.println("EOF");
		System.out.println();
		printDivision();
	}


	/**
	 * @param script
	 * @param command
	 * @throws MojoExecutionException
	 * @throws IOException
	 */
	protected void runScript(String script, String command) throws MojoExecutionException, IOException {
		// Printing comes first, so the script is shown even when writing the temp file or running
		// the command fails.
		printScript(command, script);
		FabricUtil.runFabric(command, writeControllerScript(script));
	}


	/**
	 * Update the manifest of a WAR to turn it into a bundle.
	 * @throws Exception 
	 */
	protected void addManifestToWar() throws Exception {
		// bnd computes OSGi headers for the exploded WAR directory and writes the result as a
		// separate WAB jar.
		Analyzer analyzer = new Analyzer();

		String fileWithoutExtension = getArtifactFileNameWithoutExtension();
		// The exploded WAR directory, e.g. /p/target/shop-1.0, is opened as a bnd Jar.
		File warTmpDir = new File(fileWithoutExtension);
		Jar bin = new Jar(warTmpDir);
		analyzer.setJar(bin);
		analyzer.setProperty("Bundle-SymbolicName", getSymbolicName());
		// Every package in the WAR stays private and every import is optional, so the bundle can
		// resolve even when some imported packages are absent.
		analyzer.setProperty("Private-Package", "*");
		String version = getOSGIVersion();
		analyzer.setProperty("Bundle-Version", version);
		analyzer.setProperty("Import-Package", "*;resolution:=optional");
		// The web context path is the bare artifactId, e.g. shop for artifact shop.
		analyzer.setProperty("Web-ContextPath", this.project.getArtifactId());
		
		// The manifest is computed from the jar contents together with the properties set above.
		Manifest manifest = analyzer.calcManifest();	
		
		bin.setManifest(manifest);
		// The bundle is written before close; it goes to the same path plus .jar, e.g.
		// /p/target/shop-1.0.jar.
		bin.write(new File(getWABName()));
		bin.close();
	}


	private String getArtifactFileNameWithoutExtension() {
		// For build directory /p/target, artifact shop and version 1.0 this gives
		// /p/target/shop-1.0, without an extension.
		return this.project.getBuild().getDirectory() + File.separatorChar + this.project.getArtifactId() + "-" + this.project.getVersion();
	}


	protected String getWABName() {
		return getArtifactFileNameWithoutExtension() + ".jar";
	}


	protected String getSymbolicName() {
		return this.project.getGroupId() + "." + this.project.getArtifactId();
	}


	/**
	 * @return the project version with every non-alphanumeric character replaced by a dot
	 */
	protected String getOSGIVersion() {
		// For example, 2.1-RC_1 becomes 2.1.RC.1.
		return this.project.getVersion().replaceAll("[^0-9A-Za-z]", ".");
	}


	/**
	 * 
	 * @param dir
	 * @throws MojoExecutionException
	 */
	protected void copyDependencies(File dir) throws MojoExecutionException {
		// Runs the copy-dependencies goal of maven-dependency-plugin version 2.0 in the current
		// project and session, copying the project's dependencies into dir.
		MojoExecutor.executeMojo(
			    MojoExecutor.plugin(
			        MojoExecutor.groupId("org.apache.maven.plugins"),
			        MojoExecutor.artifactId("maven-dependency-plugin"),
			        MojoExecutor.version("2.0")),
			    MojoExecutor.goal("copy-dependencies"),
			    MojoExecutor.configuration(
			        MojoExecutor.element(MojoExecutor.name("outputDirectory"), dir.getAbsolutePath())),
			    MojoExecutor.executionEnvironment(
			        project,
			        session,
			        pluginManager));
	}
}
