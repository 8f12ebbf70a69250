/*
 * Stand-in for the native core library akgcore: the JNI side of com.ibm.etools.zos.server.CoreJNI.
 * On z/OS the real library calls the system's product registration services, which are not to be
 * had here. Those services decide whether a product may run, so this stand-in always refuses:
 *   getProductStatus  - 4 bytes, fourth byte 0 (IFAEDSTA_SUCCESS: the product is known)
 *   registerProduct   - 4 bytes, fourth byte 4 (IFAEDREG_DISABLED), no token
 *   deregisterProduct - 4: no registration holds the token, as none is ever granted
 * Its arguments are not read, so null ones are harmless.
 */
#include <jni.h>

static jbyteArray returnCode(JNIEnv *env, jbyte rc) {
	jbyte bytes[4] = { 0, 0, 0, rc };
	jbyteArray result = (*env)->NewByteArray(env, 4);
	if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, 4, bytes);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_etools_zos_server_CoreJNI_registerProduct(JNIEnv *env, jclass cls,
		jstring prodName, jstring featureName, jstring prodVers, jstring prodRel,
		jstring prodMod, jstring prodID) {
	return returnCode(env, 4);
}

JNIEXPORT jint JNICALL Java_com_ibm_etools_zos_server_CoreJNI_deregisterProduct(JNIEnv *env, jclass cls, jbyteArray prodToken) {
	return 4;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_etools_zos_server_CoreJNI_getProductStatus(JNIEnv *env, jclass cls,
		jstring prodName, jstring featureName, jstring prodID) {
	return returnCode(env, 0);
}
