// Stand-in for Expo's queue choice: MAIN runs a function's body on the main looper.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
