package eu.garvenia.securefields

/**
 * Tag for log output from this package.
 */
private const val TAG = "SecureFieldsAndroid"
