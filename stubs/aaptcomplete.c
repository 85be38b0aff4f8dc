/* Stand-in for the app's native "aaptcomplete" library (aapt built into a JNI library).
 * Here JNImain runs the host's aapt program instead, with stdout and stderr sent to the given
 * files, and returns its exit code (-1 if it could not be run or did not exit normally). */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_pelsavel_tools_Aapt_JNImain(JNIEnv *env, jobject obj,
		jstring commands, jstring stderrFile, jstring stdoutFile)
{
	const char *cmd, *errPath, *outPath;
	char *buf, *tok, **argv;
	int argc = 0, rc = -1, status;
	size_t n;
	pid_t pid;

	if (commands == NULL || stderrFile == NULL || stdoutFile == NULL)
		return -1;

	cmd = (*env)->GetStringUTFChars(env, commands, NULL);
	errPath = (*env)->GetStringUTFChars(env, stderrFile, NULL);
	outPath = (*env)->GetStringUTFChars(env, stdoutFile, NULL);
	if (cmd == NULL || errPath == NULL || outPath == NULL)
		goto done;

	/* Split on tabs, skipping empty tokens; argv[0] is "aapt". */
	n = strlen(cmd);
	buf = strdup(cmd);
	argv = malloc((n + 2) * sizeof(char *));
	if (buf == NULL || argv == NULL)
	{
		free(buf);
		free(argv);
		goto done;
	}
	argv[argc++] = "aapt";
	for (tok = strtok(buf, "\t"); tok != NULL; tok = strtok(NULL, "\t"))
		argv[argc++] = tok;
	argv[argc] = NULL;

	pid = fork();
	if (pid == 0)
	{
		int out = open(outPath, O_CREAT | O_TRUNC | O_WRONLY, 0644);
		int err = open(errPath, O_CREAT | O_TRUNC | O_WRONLY, 0644);
		if (out < 0 || err < 0)
			_exit(126);
		dup2(out, 1);
		dup2(err, 2);
		close(out);
		close(err);
		execvp(argv[0], argv);
		_exit(127);
	}
	if (pid > 0)
	{
		while (waitpid(pid, &status, 0) < 0)
		{
			if (errno != EINTR)
			{
				status = -1;
				break;
			}
		}
		if (status != -1 && WIFEXITED(status))
			rc = WEXITSTATUS(status);
	}

	free(buf);
	free(argv);

done:
	if (cmd != NULL) (*env)->ReleaseStringUTFChars(env, commands, cmd);
	if (errPath != NULL) (*env)->ReleaseStringUTFChars(env, stderrFile, errPath);
	if (outPath != NULL) (*env)->ReleaseStringUTFChars(env, stdoutFile, outPath);
	return rc;
}
