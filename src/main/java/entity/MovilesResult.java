package entity;

import com.google.gson.annotations.SerializedName;
import com.renvatro.android.smartpanicsNG.domain.tracking.MobileDevice;

import java.util.ArrayList;
import java.util.List;

/** A search answer over units: {"success": .., "rows": [..]}. */
public class MovilesResult {
    private boolean success;
    @SerializedName("rows")
    private List<MobileDevice> moviles = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<MobileDevice> getMoviles() {
        return moviles;
    }
}
