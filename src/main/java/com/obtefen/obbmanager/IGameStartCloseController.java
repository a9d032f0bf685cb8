/*
 * What ObbManager calls once the OBB step is over: the game starts, or the app closes.
 */
package com.obtefen.obbmanager;

public interface IGameStartCloseController {
    void startGame();

    void closeApp();
}
