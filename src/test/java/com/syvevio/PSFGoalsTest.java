/*
 * Runs each psf goal against a small WAR build laid out in a temporary folder. setUp must run
 * first to create the exploded WAR directory, and configure then fills the mojo's fields directly
 * with a project, output directory, local repository and fabric home. Most tests override
 * runScript so that keep stores the generated script and command in fields, and the assertions
 * read those fields afterwards. Other assertions check the WAB manifest, the repos file written
 * into the local repository, and system.xml under target.
 */
package com.syvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.codehaus.plexus.util.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each psf goal on a small WAR project in a temporary folder, as Maven would configure it.
 * The goals that pipe a script to posh keep the script instead of running it; psf:console runs
 * the posh stand-in in stubs/fabric for real.
 */
public class PSFGoalsTest {

	/**
	 * Expected contents of fabric-maven.repos. It is compared with assertEquals, so every space
	 * and the missing trailing newline count.
	 */
	private static final String REPOS_FILE = "index.name: maven_repo\n"
			+ "maven_repo;1:  http://localhost:9085/maven_repo/maven_repo.xml";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Serves as both the Maven build directory and the mojo's outputDirectory.
	 */
	private File target;
	/**
	 * Base directory of the local repository, where the goals write fabric-maven.repos.
	 */
	private File repo;
	/**
	 * Script and command from the most recent keep call. They stay null in tests that do not
	 * override runScript.
	 */
	private String script;
	private String command;

	/**
	 * The directory name web-1.0-SNAPSHOT is artifactId-version. packagewarBeforePackageFails
	 * deletes this directory to simulate running before package.
	 */
	@Before
	public void setUp() throws Exception {
		target = folder.newFolder("target");
		repo = folder.newFolder("repo");
		File webXml = new File(target, "web-1.0-SNAPSHOT/WEB-INF/web.xml");
		webXml.getParentFile().mkdirs();
		FileUtils.fileWrite(webXml.getPath(), "<web-app/>");
	}

	/**
	 * Returns the same mojo so a test can chain execute. One policy object serves for both
	 * snapshots and releases.
	 */
	private <T extends AbstractPSFMojo> T configure(T mojo) {
		MavenProject project = new MavenProject();
		project.setGroupId("com.acme");
		project.setArtifactId("web");
		project.setVersion("1.0-SNAPSHOT");
		project.getBuild().setDirectory(target.getPath());
		project.setArtifact(new DefaultArtifact("com.acme", "web", "1.0-SNAPSHOT", "compile", "war", null,
				new DefaultArtifactHandler("war")));
		ArtifactRepositoryPolicy policy = new ArtifactRepositoryPolicy();
		mojo.project = project;
		mojo.outputDirectory = target;
		mojo.localRepository = new MavenArtifactRepository("local", repo.toURI().toString(),
				new DefaultRepositoryLayout(), policy, policy);
		// Resolved against the working directory, so the tests only work when run from a directory
		// that contains stubs/fabric.
		mojo.fabricHome = fabricHome().getPath();
		return mojo;
	}

	private File fabricHome() {
		return new File("stubs/fabric").getAbsoluteFile();
	}

	private void keep(String script, String command) {
		this.script = script;
		this.command = command;
	}

	/**
	 * The manifest is read and the jar closed before any assertion can fail. The expected values
	 * follow from the project: groupId and artifactId joined by a dot, the version's dash turned
	 * into a dot, and artifactId as the context path.
	 */
	private void assertWab() throws Exception {
		JarFile jar = new JarFile(new File(target, "web-1.0-SNAPSHOT.jar"));
		Manifest manifest = jar.getManifest();
		jar.close();
		assertEquals("com.acme.web", manifest.getMainAttributes().getValue("Bundle-SymbolicName"));
		assertEquals("1.0.SNAPSHOT", manifest.getMainAttributes().getValue("Bundle-Version"));
		assertEquals("web", manifest.getMainAttributes().getValue("Web-ContextPath"));
	}

	private String reposFile() throws Exception {
		return FileUtils.fileRead(new File(repo, "fabric-maven.repos"));
	}

	/**
	 * Both checks require the absolute path followed by a newline, so a path with a trailing slash
	 * fails. The script is the failure message.
	 */
	private void assertServes(File dir) {
		String path = dir.getAbsolutePath();
		assertTrue(script, script.contains("nim:index -b http://localhost:9085/maven_repo/ -i maven_repo:1 " + path + "\n"));
		assertTrue(script, script.contains("poshx:sfs 9085 maven_repo " + path + "\n"));
	}

	@Test
	public void packagewarWritesTheWab() throws Exception {
		configure(new PSFPackageWarMojo()).execute();
		assertWab();
	}

	@Test
	public void wpkWritesTheWab() throws Exception {
		configure(new PSFPackageWar()).execute();
		assertWab();
	}

	@Test(expected = MojoExecutionException.class)
	public void packagewarBeforePackageFails() throws Exception {
		FileUtils.deleteDirectory(new File(target, "web-1.0-SNAPSHOT"));
		configure(new PSFPackageWarMojo()).execute();
	}

	@Test
	public void testwarAddsTheBundleToOneNode() throws Exception {
		// The override captures the script instead of launching posh, so no process starts.
		configure(new PSFTestWarMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertWab();
		// The script must start by changing to the build directory, then index, load web.xml, and
		// add the bundle as an active OSGi bundle.
		assertTrue(script.startsWith("cd " + target.getPath() + "\nindex  web .\nrepos -l web.xml\n"
				+ "nim add -tpv osgi.active.bundle/com.acme.web:1.0.SNAPSHOT\n"));
		assertEquals(new File(fabricHome(), "bin/posh").getPath() + " --noshutdown", command);
	}

	@Test
	public void wteLoadsSpringdmFirst() throws Exception {
		configure(new PSFTestWar() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertWab();
		// Checks that springdm:1.2 is loaded immediately before web.xml.
		assertTrue(script, script.contains("repos -l springdm:1.2\nrepos -l web.xml\n"
				+ "nim add -tpv osgi.active.bundle/com.acme.web:1.0.SNAPSHOT\n"));
	}

	@Test
	public void deploywarWritesSystemXmlAndServesTarget() throws Exception {
		configure(new PSFDeployRunWarMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertWab();
		String systemXml = FileUtils.fileRead(new File(target, "system.xml"));
		assertTrue(systemXml, systemXml.contains("<system name=\"web\">"));
		assertTrue(systemXml, systemXml.contains("<part name=\"com.acme.web\""));
		String path = target.getAbsolutePath();
		// Unlike the goals that serve repo, this one indexes and serves target under war_repo and
		// index war:1.
		assertTrue(script, script.contains("nim:index -b http://localhost:9085/war_repo/ -i war:1 " + path + "\n"));
		assertTrue(script, script.contains("poshx:sfs 9085 war_repo " + path + "\n"));
		// Here system.xml sits at the root of target, while wdr and deploy import it from
		// target/classes.
		assertTrue(script, script.contains("fabric:import -f " + path + "/system.xml\nfabric:deploy web\n"));
	}

	@Test
	public void deploywarWithoutTemplateFailsWithTheCause() throws Exception {
		PSFDeployRunWarMojo mojo = configure(new PSFDeployRunWarMojo());
		VelocityEngine noTemplates = new VelocityEngine();
		// Points the file loader at an empty folder, so every template lookup fails.
		noTemplates.setProperty("file.resource.loader.path", folder.newFolder("templates").getPath());
		noTemplates.init();
		// velocity is private, so reflection replaces it after configure and before execute.
		Field velocity = PSFDeployRunWarMojo.class.getDeclaredField("velocity");
		velocity.setAccessible(true);
		velocity.set(mojo, noTemplates);
		try {
			mojo.execute();
			fail();
		} catch (MojoExecutionException e) {
			// The exception is wrapped twice: the mojo's exception wraps another exception whose
			// own cause is the ResourceNotFoundException.
			assertTrue(String.valueOf(e.getCause()), e.getCause().getCause() instanceof ResourceNotFoundException);
		}
	}

	@Test
	public void wdrWritesReposFileAndDeploysSystemXml() throws Exception {
		configure(new PSFDeployRunWar() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertWab();
		assertEquals(REPOS_FILE, reposFile());
		assertServes(repo);
		assertTrue(script, script.contains("fabric:import -f " + target.getAbsolutePath() + "/classes/system.xml\n"));
	}

	@Test
	public void deployUsesTheRunningController() throws Exception {
		configure(new PSFDeployMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		// deploy serves nothing itself. It adds the repos file by URL and deploys web.system.
		assertFalse(script, script.contains("poshx:sfs"));
		assertTrue(script, script.contains("fabric:repos -lmc http://localhost:9085/maven_repo/fabric-maven.repos\n"));
		assertTrue(script, script.contains("fabric:import -f " + target.getAbsolutePath() + "/classes/system.xml\n"
				+ "fabric:deploy web.system\n"));
	}

	@Test
	public void deployrunWritesReposFileAndServesTheRepository() throws Exception {
		configure(new PSFDeployRunMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertEquals(REPOS_FILE, reposFile());
		assertServes(repo);
		assertTrue(script, script.contains("fabric:deploy web.system\n"));
	}

	@Test
	public void validateStartsAControllerAndStaysUp() throws Exception {
		configure(new PSFRunControllerMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
				// Sets the interrupt flag inside runScript. The assertion after execute requires
				// the goal to clear it, which keeps the flag from reaching later tests on the same
				// thread.
				Thread.currentThread().interrupt();
			}
		}).execute();
		assertFalse(Thread.currentThread().isInterrupted());
		assertEquals(REPOS_FILE, reposFile());
		assertServes(repo);
		// The script must end with fibre -I, connecting, and the ready message, in that order.
		assertTrue(script, script.endsWith("fibre -I\necho Connecting to fabric.\nfabric:connect\n"
				+ "echo Controller running, ready for deployment using psf:deploy.\n"));
	}

	@Test
	public void validatebundleAddsTheBundleBySymbolicName() throws Exception {
		configure(new PSFValidateBundleMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		assertServes(repo);
		// The bundle is added by symbolic name with the -dtpv flags as the final line.
		assertTrue(script, script.endsWith("nim add -dtpv com.acme.web\n"));
	}

	@Test
	public void runbundlelocallyServesTmpRepo() throws Exception {
		// A one-element array, because the anonymous subclass can only capture a final local. It
		// records the directory that copyDependencies receives.
		final File[] copiedTo = new File[1];
		configure(new PSFRunBundleLocallyMojo() {
			@Override
			protected void copyDependencies(File dir) {
				copiedTo[0] = dir;
			}

			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
			}
		}).execute();
		// The mojo must create tmp_repo itself, pass that same directory to copyDependencies, and
		// serve it instead of repo.
		File tmpRepo = new File(target, "tmp_repo");
		assertTrue(tmpRepo.isDirectory());
		assertEquals(tmpRepo, copiedTo[0]);
		assertServes(tmpRepo);
		assertTrue(script, script.endsWith("nim add com.acme.web@active\n"));
	}

	@Test
	public void runStartsAFabricInstance() throws Exception {
		configure(new PSFRunMojo() {
			@Override
			protected void runScript(String script, String command) {
				keep(script, command);
				Thread.currentThread().interrupt();
			}
		}).execute();
		assertFalse(Thread.currentThread().isInterrupted());
		// Exact match of the whole script, including the space after -d and the lack of a final
		// newline.
		assertEquals("fibre -d \necho Fabric instance ready.", script);
	}

	@Test
	public void consoleRunsPoshOnTheTerminal() throws Exception {
		// The real streams are saved here and restored in finally, so later tests get them back
		// even when execute throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Two commands are fed to posh, each ending in a newline.
		System.setIn(new ByteArrayInputStream("fibre -d\necho hi\n".getBytes("UTF-8")));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// runScript is not overridden here, so the posh found in stubs/fabric actually runs.
			configure(new PSFConsoleMojo()).execute();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String output = printed.toString("UTF-8");
		// Each input line is echoed after a prompt, and only echo produces output.
		assertTrue(output, output.contains("posh> fibre -d\nposh> echo hi\nhi\n"));
		assertTrue(output, output.endsWith("Shutdown\n"));
	}

	@Test(expected = MojoExecutionException.class)
	public void runFabricWithoutScriptFails() throws Exception {
		// The script file is never created, so runFabric must throw MojoExecutionException rather
		// than start posh.
		FabricUtil.runFabric(fabricHome() + "/bin/posh", new File(folder.getRoot(), "missing.osh"));
	}
}
