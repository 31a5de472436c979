// Stand-in for the Flutter Crashlytics plugin's error, which no registry serves.
package io.flutter.plugins.firebase.crashlytics

class FlutterError(message: String) : Exception(message)
