/*
 * Callback that feeds one value into the nearby-users screen, with kind deciding how obj is cast.
 * Kind 0 treats it as a user index and selects that user. Kind 1 treats it as a progress fraction.
 * Any other kind treats it as an audio stream for playback.
 */
package app.home;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

import app.model.Callback;
import app.model.NearbyStranger;

import java.io.FileInputStream;

public final class MapConsumer implements Callback {
    public final int kind;
    public final NearbyFragment target;

    public MapConsumer(NearbyFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        switch(kind) {
        case 0: {
            //监听动画的更新
            Integer currentIndex = (Integer)obj;
            NearbyStranger stranger = (NearbyStranger) target.users.get(currentIndex);
            LatLng latLng = new LatLng(stranger.lat, stranger.lon);
            // The camera moves to the chosen user's coordinates. selectedIndex keeps the previous
            // choice until the last step, so the old marker is reset after the new one is
            // highlighted; -1 means nothing was selected.
            target.aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            //当前被选中，更新图标
            target.updateMarker(currentIndex, true, false);
            //取消上一个marker状态
            if (target.selectedIndex != -1) target.updateMarker(target.selectedIndex, false, false);
            //显示对方的信息
            target.showUserInfo(stranger);
            //当前选中的键
            target.selectedIndex = currentIndex;
            break;
        }
        case 1: {
            //设置进度
            Float progress = (Float)obj;
            target.progressView.setProgress(progress);
            break;
        }
        default:
            NearbyFragment.startPlayback(target, (FileInputStream)obj);
        }
    }
}
