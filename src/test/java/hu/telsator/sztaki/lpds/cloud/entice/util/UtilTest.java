/*
 * Checks the exit-code rules: ScriptError's mapping, ThreadedExec's 143 on a timeout, and
 * RemoteExecutor repeating a command only while it ends with 255, counted by lines appended to a
 * temporary file.
 */
package hu.telsator.sztaki.lpds.cloud.entice.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules of the exit codes and command runners. The remote one needs the stand-in host of stubs/xenhost.
 */
public class UtilTest {

	@Test
	public void mapErrorAndCheckError() {
		assertEquals(ScriptError.SUCCESS, ScriptError.mapError(0));
		assertFalse(ScriptError.SUCCESS.checkError());
		assertEquals(ScriptError.REMSCIPT_RM, ScriptError.mapError(10));
		assertEquals(ScriptError.ERROR, ScriptError.mapError(143));
		assertTrue(ScriptError.ERROR.checkError());
	}

	@Test
	public void threadedExecEndsCommandPastTimeout() throws Exception {
		// sleep outlives 300 ms and gets SIGTERM, so 143 comes back; within 5000 ms the script's
		// own 3 comes through.
		assertEquals(143, new ThreadedExec(300).execute(new String[] { "sleep", "10" }, null).getRetcode());
		assertEquals(3, new ThreadedExec(5000).execute(new String[] { "sh", "-c", "exit 3" }, null).getRetcode());
	}

	@Test
	public void remoteExecutorRetriesOnlyOnSshFailure() throws Exception {
		File tries = File.createTempFile("tries", null);
		RemoteExecutor re = new RemoteExecutor(new ExecHelper());
		// 3 is not 255, so the command runs once.
		assertEquals(3, re.remoteExecWithRetry(2, "127.0.0.1", "22", null, null, "echo x >> " + tries + "; exit 3", null, false));
		assertEquals(1, Files.readAllLines(tries.toPath()).size());
		// 255 counts as an ssh failure: one run plus 2 retries appends 3 lines, 4 in all.
		assertEquals(255, re.remoteExecWithRetry(2, "127.0.0.1", "22", null, null, "echo x >> " + tries + "; exit 255", null, false));
		assertEquals(4, Files.readAllLines(tries.toPath()).size());
		tries.delete();
	}
}
