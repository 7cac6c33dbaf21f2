package images

import android.net.Uri
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.GroupMember
import common.ApiAuth

object ImageUrlBuilder {
    /** The member's photo on the server: by IMEI for a tracking account, by unit id for a pet. */
    fun getImageUrl(member: GroupMember): String {
        val key = member.getCuentasegumiento()?.imei ?: member.getPet().getMovilId()
        val server = RenvaTroApplication.getServerConfig()
        return server.getBaseUrl() + ":" + server.getPort() + "/rest/photo/" + Uri.encode(key) + ApiAuth.buildAuthQuery(true)
    }
}
