package com.ralrolix.listener;

import com.ralrolix.GDPlayerData;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public class CommonEntityEventHandler {

    private static final CommonEntityEventHandler instance = new CommonEntityEventHandler();

    public static CommonEntityEventHandler getInstance() {
        return instance;
    }

    /**
     * Resolves the player-weather option of the claim the player enters. Sponge API 8 cannot set
     * weather for one player, so the value is only kept on the player data (null: the world's
     * weather). Without force nothing happens while the player stays in the same claim.
     */
    public void checkPlayerWeather(GDPermissionUser user, GDClaim fromClaim, GDClaim toClaim, boolean force) {
        if (!force && fromClaim == toClaim) {
            return;
        }
        final ServerPlayer player = user.getOnlinePlayer();
        if (player == null) {
            return;
        }
        final WeatherType weatherType = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(WeatherType.class), player, Options.PLAYER_WEATHER, toClaim);
        final GDPlayerData playerData = user.getInternalPlayerData();
        playerData.lastWeatherType = weatherType == null || weatherType == WeatherTypes.UNDEFINED ? null : weatherType;
    }
}
