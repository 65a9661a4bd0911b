// A stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7), kept
// as a one-class bridge instead of the whole support library beside AndroidX: ucrop 2.2.0's
// UCropActivity extends it, so UCrop.getIntent, which names that activity, needs the class to exist. As Jetifier would on a Gradle build, it stands for
// AndroidX's AppCompatActivity. UCropActivity itself does not run here.
package android.support.v7.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}
