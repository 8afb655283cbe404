/* safekeyboard.so: the native half of NativeJni (random key order, password encryption). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

/* The one AES-128 key that encrypt uses. */
static const unsigned char KEY[16] = "CalmetoSafeKey16";

/* The ten digits 0-9 in a random order: RAND_bytes, then a Fisher-Yates shuffle. */
JNIEXPORT jintArray JNICALL
Java_com_calmeto_safekeyboard_NativeJni_getRandomKey(JNIEnv *env, jclass cls)
{
	jint digits[10];
	unsigned int random[10];
	jintArray result;
	int i;

	if (RAND_bytes((unsigned char *) random, sizeof(random)) != 1) {
		return NULL;
	}
	for (i = 0; i < 10; i++) {
		digits[i] = i;
	}
	for (i = 9; i > 0; i--) {
		int j = random[i] % (i + 1);
		jint tmp = digits[i];
		digits[i] = digits[j];
		digits[j] = tmp;
	}
	result = (*env)->NewIntArray(env, 10);
	(*env)->SetIntArrayRegion(env, result, 0, 10, digits);
	return result;
}

/* AES-128-ECB with PKCS#7 padding under KEY, returned as lower-case hex. */
JNIEXPORT jstring JNICALL
Java_com_calmeto_safekeyboard_NativeJni_encrypt(JNIEnv *env, jclass cls,
		jstring password)
{
	const char *plain = (*env)->GetStringUTFChars(env, password, NULL);
	int plainLen = strlen(plain);
	unsigned char *cipher = malloc(plainLen + 16);
	char *hex = malloc(2 * (plainLen + 16) + 1);
	int len = 0, finalLen = 0, i;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	jstring result;

	EVP_EncryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, KEY, NULL);
	EVP_EncryptUpdate(ctx, cipher, &len, (const unsigned char *) plain, plainLen);
	EVP_EncryptFinal_ex(ctx, cipher + len, &finalLen);
	EVP_CIPHER_CTX_free(ctx);
	(*env)->ReleaseStringUTFChars(env, password, plain);
	for (i = 0; i < len + finalLen; i++) {
		sprintf(hex + 2 * i, "%02x", cipher[i]);
	}
	hex[2 * (len + finalLen)] = '\0';
	result = (*env)->NewStringUTF(env, hex);
	free(cipher);
	free(hex);
	return result;
}
