// The start: runs the app under Robolectric and plays the JavaScript side from a calls file.
//   mvn -q test -Dtest=Start -Dcalls=FILE      (README: the calls-file format)
// Not a test: surefire's default includes leave it out of `mvn test`.
package app.lanviro.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val phone = Phone(echo = true)
    for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines()) {
      if (line.isBlank() || line.startsWith("#")) continue
      println("> $line")
      phone.run(line)
    }
    phone.close()
  }
}
