package launcher

import android.content.Context
import android.content.Intent
import com.melravan.store.ui.MainActivity

/** Brings the store screen up from a service context. */
class AppLauncher(context: Context) {
    init {
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
