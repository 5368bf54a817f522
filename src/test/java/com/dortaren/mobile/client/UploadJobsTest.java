/*
 * Tests the app's job and file uploads against a local server that each test starts, then reads
 * the server's data folder back to check what arrived. Most tests call EventLinkPlugin actions
 * through exec, which reports a status and message and shows a dialog. Other tests drive the
 * UploadJobProcess and OfflineModeProcess singletons directly. A job is an Outbox folder; empty
 * marker files named <job>.N or <job>.delete inside it decide what a network change does with the
 * job.
 */
package com.dortaren.mobile.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dortaren.mobile.client.OfflineMode.OfflineModeProcess;
import com.dortaren.mobile.client.OfflineMode.UploadJobProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class UploadJobsTest extends AppTestCase {
	/**
	 * Job names built from FORM are expected to be accepted by the server, unlike those starting
	 * with nosuchform.
	 */
	private static final String FORM = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
	private static final File OUTBOX = new File(ROOT, "Outbox/anna");

	/**
	 * Writes each named file into the job folder: .txt files get "contents of <name>" and others
	 * stay empty, so job("x", "a.txt", "x.1") gives a.txt plus an empty marker x.1.
	 */
	private File job(String name, String... files) throws Exception {
		File folder = new File(OUTBOX, name);
		for (String file : files) {
			write(new File(folder, file), file.endsWith(".txt") ? "contents of " + file : "");
		}
		return folder;
	}

	/**
	 * The server keeps each uploaded job file under jobs/<jobName>/<fileName> in its data folder.
	 */
	private File serverJob(String name) {
		return serverData.resolve("jobs").resolve(name).toFile();
	}

	@Test
	public void sendJobToServerSendsTheWholeJobAndDeletesIt() throws Exception {
		launch();
		String url = startServer();
		// The third value, anna, is the same name as the OUTBOX folder the jobs are written to.
		exec("EventLinkPlugin", "setInfoForOfflineMode", "[[\"" + url + "\",\"tok\",\"anna\",\"home\"]]");
		File job = job(FORM + "_1", "a.txt", "b.txt");

		// The fourth argument "false" sends the files unencrypted; the trailing "OK" is the status
		// exec must see, and the message must be empty.
		assertEquals("", exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"" + FORM + "_1\",\"false\"]]", "OK").getString("message"));
		assertEquals("contents of a.txt", read(new File(serverJob(FORM + "_1"), "a.txt")));
		assertEquals("contents of b.txt", read(new File(serverJob(FORM + "_1"), "b.txt")));
		assertFalse(job.exists());
		assertEquals("The job was sent to the server.", dialogMessage());
	}

	@Test
	public void sendJobToServerKeepsARetryMarkerWhenTheJobIsNotSent() throws Exception {
		launch();
		String url = startServer();
		exec("EventLinkPlugin", "setInfoForOfflineMode", "[[\"" + url + "\",\"tok\",\"anna\",\"home\"]]");

		// Each of three failures leaves the job folder with a marker <job>.1: the server does not
		// know the form, the server is down, and the device is offline.
		job("nosuchform_1", "a.txt");
		assertEquals("OK", exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"nosuchform_1\"]]").getString("status"));
		assertEquals("The form of this job was not found on the server.", dialogMessage());
		assertTrue(new File(OUTBOX, "nosuchform_1/nosuchform_1.1").exists());

		// With the server stopped the upload fails, so exec reports ERROR instead of OK.
		server.stop();
		job(FORM + "_2", "a.txt");
		assertEquals("error", exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"" + FORM + "_2\",\"false\"]]", "ERROR").getString("message"));
		assertTrue(new File(OUTBOX, FORM + "_2/" + FORM + "_2.1").exists());

		setNetwork(false);
		job(FORM + "_3", "a.txt");
		// When offline the action still reports OK and explains the problem in the dialog.
		assertEquals("OK", exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"" + FORM + "_3\",\"false\"]]").getString("status"));
		assertTrue(new File(OUTBOX, FORM + "_3/" + FORM + "_3.1").exists());
		assertTrue(dialogMessage().startsWith("You are offline."));
	}

	@Test
	public void aNetworkChangeRetriesTheJobsWithARetryMarker() throws Exception {
		launch();
		String url = startServer();
		server.stop();
		// The URL now points at a stopped server, so the first broadcast's uploads fail.
		UploadJobProcess.getInstance().setRequiredInfo(url, "tok", "anna");
		// The markers are expected to go from .1 to .2 on failure, to drop a job at .3, and to
		// drop a .delete job; a job without a marker is left alone.
		File retried = job(FORM + "_1", "a.txt", FORM + "_1.1");
		File lastTry = job(FORM + "_2", "a.txt", FORM + "_2.3");
		File sent = job(FORM + "_3", "a.txt", FORM + "_3.delete");
		File notQueued = job(FORM + "_4", "a.txt");

		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> "The job could not be sent to the server.".equals(dialogMessage()));
		assertTrue(new File(retried, FORM + "_1.2").exists());
		assertFalse(lastTry.exists());
		assertFalse(sent.exists());
		assertTrue(new File(notQueued, "a.txt").exists());

		// The new server has a new port, so the URL is set again before retrying.
		UploadJobProcess.getInstance().setRequiredInfo(startServer(), "tok", "anna");
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> "The job was sent to the server.".equals(dialogMessage()));
		assertFalse(retried.exists());
		assertEquals("contents of a.txt", read(new File(serverJob(FORM + "_1"), "a.txt")));
		assertTrue(new File(notQueued, "a.txt").exists());
	}

	@Test
	public void uploadFileSendsOneFile() throws Exception {
		launch();
		String url = startServer();
		File file = new File(ROOT, "Temp/photo.jpg");
		write(file, "jpeg bytes");

		assertEquals("OK", exec("EventLinkPlugin", "uploadFile", "[[\"" + url + "\",\"tok\",\"" + file + "\"]]").getString("status"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(serverData.resolve("uploads/photo.jpg")));
		// An empty token makes the server answer 403, which the action reports as an error.
		assertEquals("error", exec("EventLinkPlugin", "uploadFile", "[[\"" + url + "\",\"\",\"" + file + "\"]]", "ERROR").getString("message"));
	}

	@Test
	public void offlineModeProcessUploadsAndRemovesJobs() throws Exception {
		// No launch here: the process singleton is used on its own and reads jobs from Outbox
		// without a user folder.
		String url = startServer();
		File one = new File(ROOT, "Outbox/" + FORM + "_7");
		File two = new File(ROOT, "Outbox/" + FORM + "_8");
		write(new File(one, "a.txt"), "first");
		write(new File(two, "b.txt"), "second");
		OfflineModeProcess.getInstance().setRequiredInfo(url, "tok");

		OfflineModeProcess.getInstance().StartUploadJob(FORM + "_7");
		await(() -> !one.exists());
		assertEquals("first", read(new File(serverJob(FORM + "_7"), "a.txt")));
		assertTrue(two.exists());

		OfflineModeProcess.getInstance().StartUploadAllJobs();
		await(() -> !two.exists());
		assertEquals("second", read(new File(serverJob(FORM + "_8"), "b.txt")));
	}

	@Test
	public void passwordsAndEncryptedJobsDecryptWithThePrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		launch();
		String url = startServer();
		exec("EventLinkPlugin", "setInfoForOfflineMode", "[[\"" + url + "\",\"tok\",\"anna\",\"home\"]]");
		// no key yet: the job is not sent unencrypted, nor queued to be
		File unsent = job(FORM + "_6", "a.txt");
		assertEquals("error", exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"" + FORM + "_6\",\"true\"]]", "ERROR").getString("message"));
		assertFalse(serverJob(FORM + "_6").exists());
		// The folder still holds only a.txt, so no retry marker was added.
		assertArrayEquals(new String[] { "a.txt" }, unsent.list());

		String password = exec("EventLinkPlugin", "encryptPassword", "[[\"s3cret\",\"" + publicKey + "\"]]").getString("message");
		// Without padding the 2048-bit block decrypts to 256 bytes with the text at the end, so
		// the leading zero characters are stripped.
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals("s3cret", new String(rsa.doFinal(Base64.getDecoder().decode(password)), "UTF-8").replace("\0", ""));

		job(FORM + "_5", "a.txt", "b.txt");
		exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"" + FORM + "_5\",\"true\"]]", "OK");
		rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		// The .key file holds Base64 RSA ciphertext of the AES key's 16 characters followed by the
		// IV's characters.
		String keyAndIv = new String(rsa.doFinal(Base64.getDecoder().decode(read(new File(serverJob(FORM + "_5"), FORM + "_5.key")))), "UTF-8");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv.substring(0, 16).getBytes("UTF-8"), "AES"), new IvParameterSpec(keyAndIv.substring(16).getBytes("UTF-8")));
		for (String name : new String[] { "a.txt", "b.txt" }) {
			// Each sent file is the AES-CBC ciphertext of its original contents.
			byte[] sent = Files.readAllBytes(new File(serverJob(FORM + "_5"), name).toPath());
			assertEquals("contents of " + name, new String(aes.doFinal(sent), "UTF-8"));
		}
	}
}
