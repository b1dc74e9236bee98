/*
 * Stand-in for the native game engine, libBackgammon. The real engine cannot be had here; this
 * one implements RogueActivity's native methods and writes each call, with its arguments, to the
 * Android log under the tag "Engine" (through JNI to android.util.Log), so that what the engine
 * received can be read back. RenderAudio fills silence and logs only calls 1, 2, 4, 8, ...
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ARGS 5

/* Logs "name(arg1, arg2, ...)"; args are jstrings, then nInt is appended when bHasInt is set. */
static void Report(JNIEnv *env, const char *name, int nArgs, jstring *args, int bHasInt, jint nInt)
{
	const char *chars[MAX_ARGS];
	size_t len = strlen(name) + 32;
	int i;
	for (i = 0; i < nArgs; i++)
	{
		chars[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		len += (chars[i] ? strlen(chars[i]) : 4) + 2;
	}

	char *msg = malloc(len);
	char *p = msg + sprintf(msg, "%s(", name);
	for (i = 0; i < nArgs; i++)
	{
		p += sprintf(p, "%s%s", i ? ", " : "", chars[i] ? chars[i] : "null");
		if (chars[i])
			(*env)->ReleaseStringUTFChars(env, args[i], chars[i]);
	}
	if (bHasInt)
		p += sprintf(p, "%s%d", nArgs ? ", " : "", (int)nInt);
	strcpy(p, ")");

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Engine");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(msg);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_OtherEvent(JNIEnv *env, jobject self, jstring sEvent)
{
	Report(env, "OtherEvent", 1, &sEvent, 0, 0);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_AdEvent(JNIEnv *env, jobject self,
		jstring sEvent, jstring sProvider, jstring sKey, jstring sCurrency, jint nAmount)
{
	jstring args[] = { sEvent, sProvider, sKey, sCurrency };
	Report(env, "AdEvent", 4, args, 1, nAmount);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_PaymentEvent(JNIEnv *env, jobject self,
		jstring sStore, jstring sEvent, jstring sJson)
{
	jstring args[] = { sStore, sEvent, sJson };
	Report(env, "PaymentEvent", 3, args, 0, 0);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_OnSetView(JNIEnv *env, jobject self, jstring sWindowData)
{
	Report(env, "OnSetView", 1, &sWindowData, 0, 0);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_FirebaseCloudMessagingEvent(JNIEnv *env, jobject self,
		jstring sType, jstring sData)
{
	jstring args[] = { sType, sData };
	Report(env, "FirebaseCloudMessagingEvent", 2, args, 0, 0);
}

JNIEXPORT void JNICALL Java_com_melririx_rogue_RogueActivity_RenderAudio(JNIEnv *env, jclass cls, jshortArray samples)
{
	static long s_nCalls = 0;
	jsize n = (*env)->GetArrayLength(env, samples);
	jshort *p = (*env)->GetShortArrayElements(env, samples, NULL);
	memset(p, 0, n * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, samples, p, 0);

	s_nCalls++;
	if ((s_nCalls & (s_nCalls - 1)) == 0)
	{
		char buf[64];
		snprintf(buf, sizeof buf, "%d samples, call %ld", (int)n, s_nCalls);
		jstring arg = (*env)->NewStringUTF(env, buf);
		Report(env, "RenderAudio", 1, &arg, 0, 0);
		(*env)->DeleteLocalRef(env, arg);
	}
}
