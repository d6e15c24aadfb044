/*
 * Runs the game's screens and its play loop on one thread: run calls handleState once per 100 ms
 * frame. handleState either loads the screen for the state GameCanvas holds pending, or runs one
 * frame of the current screen: title, menu, level select, settings, help, ranking, play or dialog.
 * In play the hero parks on tiles passed to onTap to uncover matching portrait pairs against a
 * countdown. Up to two chasers patrol four-corner routes, and once they spot the hero they follow
 * a grid search that runs from the hero's tile back to their own. Every field is static and shared
 * by all methods, so each screen must load its images before it draws, and startLevel must run
 * before updateGame reads the map, sprites and search grid. Dialogs run in state 20 through
 * updateStageMsg, which decides by message number whether to cost a life, advance, quit or resume.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field and every method except run and the constructor is static; an instance exists only
 * to be run as the game thread, and its constructor publishes the canvas to the static canvas
 * field that handleState repaints.
 */
public final class Game implements Runnable
{
    /**
     * Dispatches one frame on the state GameCanvas reports. State 4 runs one-time loading for the
     * pending state read with getState(true), then switches to it with enterPendingState, so each
     * loader runs once per visit while the handlers in the else branch run every frame until they
     * change state themselves. Every path returns 0, and run ignores the value.
     */
    private static int handleState(byte state)
    {
        if (state == 4)
        {
            // 4 = loading: prepare the resources of the pending state
            switch (GameCanvas.getState(true))
            {
                // startLevel must finish before play state 1 becomes current, because updateGame
                // reads the map, sprites, HUD images and search grid that startLevel sets up.
                case 1:
                    startLevel();
                    GameCanvas.enterPendingState();
                    break;
                case 5:
                    loadTitle();
                    GameCanvas.enterPendingState();
                    break;
                case 6:
                    loadMenu();
                    GameCanvas.enterPendingState();
                    break;
                case 8:
                    showGameOver();
                    GameCanvas.enterPendingState();
                    break;
                case 9:
                    loadLevelSelect();
                    GameCanvas.enterPendingState(); //加载选关界面
                    break;
                case 10:
                    drawHelp();
                    GameCanvas.enterPendingState(); //帮助界面
                    break;
                case 11:
                    loadSettings();
                    GameCanvas.enterPendingState();
                    break;
                case 12:
                    drawRank(); //排行榜
                    GameCanvas.enterPendingState();
                    break;
                // levelNo is still the level just finished at this point; updateLevelMsg
                // increments it only when the player confirms on that screen.
                case 17:
                    drawNextLevel(levelNo);
                    GameCanvas.enterPendingState();
                    break;
                // A pending state not listed here is never entered: state 4 stays current and this
                // switch runs again next frame.
                default:
                    break;
            }
        }
        else
        {
            switch (state)
            {
                case 1:
                    updateGame();
                    break;
                case 5:
                    drawTitle();
                    break;
                case 6:
                    runMenu();
                    break;
                case 8:
                    updateGameOver();
                    break;
                case 9:
                    drawLevelSelect();
                    break;
                case 10:
                    updateHelpScreen();
                    break;
                case 11:
                    drawSettings();
                    break;
                case 12:
                    updateBack();
                    break;
                case 17:
                    updateLevelMsg();
                    break;
                // State 20 is the dialog state that updateGame, showExitPrompt and showFinalScore
                // set after drawing a message box.
                case 20:
                    updateStageMsg();
                    break;
                // Unlisted states, such as 13 which drawTitle sets before waitSms, return without
                // repainting, so whatever was drawn last stays on screen.
                default:
                    return 0;
            }
            canvas.repaint(); //刷新屏幕显示
        }
        return 0;
    }

    /**
     * Marked tiles count as blocked in isXmanBlocked, so a tile that has been expanded is never
     * opened again; iVisitedNum only counts the marks.
     */
    private static void markXmanVisited(int vx, int vy)
    {
        byVisited[vy][vx] = true;
        iVisitedNum++;
    }

    /**
     * The dog's twin of markXmanVisited; it writes byVisited2, so the two searches never disturb
     * each other's grids.
     */
    private static void markDogVisited(int vx, int vy)
    {
        byVisited2[vy][vx] = true;
        iVisitedNum2++;
    }

    /**
     * openXmanNode and closeXmanNode must stay paired, because searchXman reads iOpenNum to decide
     * whether anything is left to expand.
     */
    private static void openXmanNode(int nx, int ny)
    {
        // A tile is open while slot 0 is 1, and only open tiles are picked for expansion by
        // searchXman and findXmanPath.
        iOpenList[ny][nx][0] = 1;
        iOpenNum++;
    }

    private static void openDogNode(int nx, int ny)
    {
        iOpenList2[ny][nx][0] = 1;
        iOpenNum2++;
    }

    private static void closeXmanNode(int cx, int cy)
    {
        // Closing only clears the flag; the tile's cost and parent slots stay, and those are what
        // xmanStep later reads to walk the path.
        iOpenList[cy][cx][0] = 0;
        iOpenNum--;
    }

    private static void closeDogNode(int cx, int cy)
    {
        iOpenList2[cy][cx][0] = 0;
        iOpenNum2--;
    }

    /**
     * A neighbour is skipped when it lies off the grid, was already expanded or holds tile value
     * 1. The bounds test comes first so the array reads after it never go out of range.
     */
    private static boolean isXmanBlocked(int bx, int by)
    {
        if (bx < 0 || bx >= iMapCx || by < 0 || by >= iMapCy)
            return true;
        if (byVisited[by][bx])
            return true;
        // Only the value 1 blocks; every other tileMap value is walkable and also serves as the
        // cost of entering the tile in xmanCost.
        return tileMap[by][bx] == 1;
    }

    /**
     * Same test against the dog's visited grid; both searches share tileMap.
     */
    private static boolean isDogBlocked(int bx, int by)
    {
        if (bx < 0 || bx >= iMapCx || by < 0 || by >= iMapCy)
            return true;
        if (byVisited2[by][bx])
            return true;
        return tileMap[by][bx] == 1;
    }

    /**
     * d names the side the parent lies on: 1 above, 2 below, 3 left, 4 right. A tile opened from
     * its left neighbour gets 3, so xmanCost and xmanStep both look one column to the left.
     */
    private static void setXmanDir(int dx, int dy, int d)
    {
        iOpenList[dy][dx][4] = d;
    }

    private static void setDogDir(int dx, int dy, int d)
    {
        iOpenList2[dy][dx][4] = d;
    }

    /**
     * Refreshes the cost and the estimate of a tile. setXmanDir must run first, because xmanCost
     * finds the parent through it.
     */
    private static void updateXmanNode(int ux, int uy, int tx, int ty)
    {
        // The cost is refreshed first, so slot 3 adds the new cost to the new estimate.
        iOpenList[uy][ux][1] = xmanCost(ux, uy);
        iOpenList[uy][ux][2] = manhattan(ux, uy, tx, ty);
        iOpenList[uy][ux][3] = iOpenList[uy][ux][1] + iOpenList[uy][ux][2];
    }

    private static void updateDogNode(int ux, int uy, int tx, int ty)
    {
        iOpenList2[uy][ux][1] = dogCost(ux, uy);
        iOpenList2[uy][ux][2] = manhattan(ux, uy, tx, ty);
        iOpenList2[uy][ux][3] = iOpenList2[uy][ux][1] + iOpenList2[uy][ux][2];
    }

    /**
     * Returns the parent's path cost plus this tile's own tileMap value, finding the parent
     * through slot 4. Example: tile (4,2) with slot 4 = 3 takes its parent cost from (3,2); if
     * (3,2) has cost 2 and tileMap[2][4] is 2, the result is 4.
     */
    private static int xmanCost(int cx, int cy)
    {
        switch (iOpenList[cy][cx][4])
        {
            case 1:
                return iOpenList[cy - 1][cx][1] + tileMap[cy][cx];
            case 2:
                return iOpenList[cy + 1][cx][1] + tileMap[cy][cx];
            case 3:
                return iOpenList[cy][cx - 1][1] + tileMap[cy][cx];
            case 4:
                return iOpenList[cy][cx + 1][1] + tileMap[cy][cx];
        }
        // Slot 4 is 0 only for tiles with no parent, such as the search start, and those cost just
        // their own tile value.
        return tileMap[cy][cx];
    }

    /**
     * The dog's copy of xmanCost, reading iOpenList2.
     */
    private static int dogCost(int cx, int cy)
    {
        switch (iOpenList2[cy][cx][4])
        {
            case 1:
                return iOpenList2[cy - 1][cx][1] + tileMap[cy][cx];
            case 2:
                return iOpenList2[cy + 1][cx][1] + tileMap[cy][cx];
            case 3:
                return iOpenList2[cy][cx - 1][1] + tileMap[cy][cx];
            case 4:
                return iOpenList2[cy][cx + 1][1] + tileMap[cy][cx];
        }
        return tileMap[cy][cx];
    }

    /**
     * Distance in whole tiles with no diagonal moves: from (1,2) to (4,6) it is 3 + 4 = 7. It
     * serves as the estimate of what is left to the target.
     */
    private static int manhattan(int mx, int my, int tx, int ty)
    {
        return Math.abs(mx - tx) + Math.abs(my - ty);
    }

    /**
     * One expansion step of a best-first grid search, repeated by recursion. It closes (sx,sy),
     * opens or improves its four neighbours, then recurses on the open tile with the lowest cost
     * plus estimate. It stops when the tile about to be expanded is the target or nothing is open,
     * and leaves the parent sides in iOpenList for xmanStep to follow. Each expanded tile adds one
     * stack frame.
     */
    private static void searchXman(int sx, int sy, int tx, int ty)
    {
        // Reaching the target stops before the target is closed, so it keeps the parent side it
        // got when it was opened.
        if (sx == tx && sy == ty)
            return;
        // With nothing open there is no path left to try; the tiles reached so far keep their
        // parent sides.
        if (iOpenNum == 0)
            return;
        // Closing and marking before the neighbours are looked at makes this tile count as blocked
        // when its neighbours are expanded later, so they never reopen it.
        closeXmanNode(sx, sy);
        markXmanVisited(sx, sy);
        // East neighbour: an unopened tile is opened with its parent to the west (side 3); an
        // already open tile is re-parented only when reaching it through this tile costs less.
        if (!isXmanBlocked(sx + 1, sy))
        {
            if (iOpenList[sy][sx + 1][0] == 0)
            {
                openXmanNode(sx + 1, sy);
                setXmanDir(sx + 1, sy, 3);
                updateXmanNode(sx + 1, sy, tx, ty);
            }
            else if (iOpenList[sy][sx + 1][0] == 1)
            {
                // The new cost is this tile's cost plus the neighbour's tile value. Example: this
                // tile costs 3, the neighbour's value is 2 and its current cost is 7; 5 < 7, so
                // the neighbour is re-parented here and its sum drops by 2.
                if (iOpenList[sy][sx][1] + tileMap[sy][sx + 1] < iOpenList[sy][sx + 1][1])
                {
                    setXmanDir(sx + 1, sy, 3);
                    updateXmanNode(sx + 1, sy, tx, ty);
                }
            }
        }
        // West neighbour; its parent lies east, side 4.
        if (!isXmanBlocked(sx - 1, sy))
        {
            if (iOpenList[sy][sx - 1][0] == 0)
            {
                openXmanNode(sx - 1, sy);
                setXmanDir(sx - 1, sy, 4);
                updateXmanNode(sx - 1, sy, tx, ty);
            }
            else if (iOpenList[sy][sx - 1][0] == 1)
            {
                if (iOpenList[sy][sx][1] + tileMap[sy][sx - 1] < iOpenList[sy][sx - 1][1])
                {
                    setXmanDir(sx - 1, sy, 4);
                    updateXmanNode(sx - 1, sy, tx, ty);
                }
            }
        }
        // South neighbour at row sy + 1; its parent lies above, side 1.
        if (!isXmanBlocked(sx, sy + 1))
        {
            if (iOpenList[sy + 1][sx][0] == 0)
            {
                openXmanNode(sx, sy + 1);
                setXmanDir(sx, sy + 1, 1);
                updateXmanNode(sx, sy + 1, tx, ty);
            }
            else if (iOpenList[sy + 1][sx][0] == 1)
            {
                if (iOpenList[sy][sx][1] + tileMap[sy + 1][sx] < iOpenList[sy + 1][sx][1])
                {
                    setXmanDir(sx, sy + 1, 1);
                    updateXmanNode(sx, sy + 1, tx, ty);
                }
            }
        }
        // North neighbour; its parent lies below, side 2.
        if (!isXmanBlocked(sx, sy - 1))
        {
            if (iOpenList[sy - 1][sx][0] == 0)
            {
                openXmanNode(sx, sy - 1);
                setXmanDir(sx, sy - 1, 2);
                updateXmanNode(sx, sy - 1, tx, ty);
            }
            else if (iOpenList[sy - 1][sx][0] == 1)
            {
                if (iOpenList[sy][sx][1] + tileMap[sy - 1][sx] < iOpenList[sy - 1][sx][1])
                {
                    setXmanDir(sx, sy - 1, 2);
                    updateXmanNode(sx, sy - 1, tx, ty);
                }
            }
        }
        // With a ceiling of 255, a tile is picked only when its sum is below 255. The scan runs
        // row by row, so among equal sums the first tile in row-major order wins. If nothing
        // qualifies, the recursion is handed the tile just closed.
        int bestX = sx;
        int bestY = sy;
        int bestCost = 255;
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
                if (iOpenList[iy][ix][0] == 1 && bestCost > iOpenList[iy][ix][3])
                {
                    bestCost = iOpenList[iy][ix][3];
                    bestX = ix;
                    bestY = iy;
                }
        searchXman(bestX, bestY, tx, ty);
    }

    /**
     * The same search as searchXman, run on the dog's own arrays so both chasers can hold a path
     * at once.
     */
    private static void searchDog(int sx, int sy, int tx, int ty)
    {
        if (sx == tx && sy == ty)
            return;
        if (iOpenNum2 == 0)
            return;
        closeDogNode(sx, sy);
        markDogVisited(sx, sy);
        // The four neighbour blocks run east, west, south, north with sides 3, 4, 1, 2, in the
        // same order as in searchXman, so ties break the same way for both chasers.
        if (!isDogBlocked(sx + 1, sy))
        {
            if (iOpenList2[sy][sx + 1][0] == 0)
            {
                openDogNode(sx + 1, sy);
                setDogDir(sx + 1, sy, 3);
                updateDogNode(sx + 1, sy, tx, ty);
            }
            else if (iOpenList2[sy][sx + 1][0] == 1)
            {
                if (iOpenList2[sy][sx][1] + tileMap[sy][sx + 1] < iOpenList2[sy][sx + 1][1])
                {
                    setDogDir(sx + 1, sy, 3);
                    updateDogNode(sx + 1, sy, tx, ty);
                }
            }
        }
        if (!isDogBlocked(sx - 1, sy))
        {
            if (iOpenList2[sy][sx - 1][0] == 0)
            {
                openDogNode(sx - 1, sy);
                setDogDir(sx - 1, sy, 4);
                updateDogNode(sx - 1, sy, tx, ty);
            }
            else if (iOpenList2[sy][sx - 1][0] == 1)
            {
                if (iOpenList2[sy][sx][1] + tileMap[sy][sx - 1] < iOpenList2[sy][sx - 1][1])
                {
                    setDogDir(sx - 1, sy, 4);
                    updateDogNode(sx - 1, sy, tx, ty);
                }
            }
        }
        if (!isDogBlocked(sx, sy + 1))
        {
            if (iOpenList2[sy + 1][sx][0] == 0)
            {
                openDogNode(sx, sy + 1);
                setDogDir(sx, sy + 1, 1);
                updateDogNode(sx, sy + 1, tx, ty);
            }
            else if (iOpenList2[sy + 1][sx][0] == 1)
            {
                if (iOpenList2[sy][sx][1] + tileMap[sy + 1][sx] < iOpenList2[sy + 1][sx][1])
                {
                    setDogDir(sx, sy + 1, 1);
                    updateDogNode(sx, sy + 1, tx, ty);
                }
            }
        }
        if (!isDogBlocked(sx, sy - 1))
        {
            if (iOpenList2[sy - 1][sx][0] == 0)
            {
                openDogNode(sx, sy - 1);
                setDogDir(sx, sy - 1, 2);
                updateDogNode(sx, sy - 1, tx, ty);
            }
            else if (iOpenList2[sy - 1][sx][0] == 1)
            {
                if (iOpenList2[sy][sx][1] + tileMap[sy - 1][sx] < iOpenList2[sy - 1][sx][1])
                {
                    setDogDir(sx, sy - 1, 2);
                    updateDogNode(sx, sy - 1, tx, ty);
                }
            }
        }
        int bestX = sx;
        int bestY = sy;
        int bestCost = 255;
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
                if (iOpenList2[iy][ix][0] == 1 && bestCost > iOpenList2[iy][ix][3])
                {
                    bestCost = iOpenList2[iy][ix][3];
                    bestX = ix;
                    bestY = iy;
                }
        searchDog(bestX, bestY, tx, ty);
    }

    /**
     * The same setup as findXmanPath for the dog. The start is the player's tile and the target is
     * the dog's tile.
     */
    private static void findDogPath(int sx, int sy, int tx, int ty)
    {
        // Nulling the old grids first makes them unreachable before the new ones are allocated, so
        // the collector may reclaim them during that allocation.
        byVisited2 = null;
        iOpenList2 = null;
        byVisited2 = new boolean[iMapCy][iMapCx];
        iOpenList2 = new int[iMapCy][iMapCx][5];
        iVisitedNum2 = 0;
        iOpenNum2 = 0;
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
            {
                iOpenList2[iy][ix][0] = 0;
                iOpenList2[iy][ix][1] = tileMap[iy][ix];
                iOpenList2[iy][ix][2] = Math.abs(iy - ty) + Math.abs(ix - tx);
                iOpenList2[iy][ix][3] = iOpenList2[iy][ix][1] + iOpenList2[iy][ix][2];
                iOpenList2[iy][ix][4] = 0;
            }
        openDogNode(sx, sy);
        if (!isDogBlocked(sx + 1, sy))
        {
            openDogNode(sx + 1, sy);
            setDogDir(sx + 1, sy, 3);
            updateDogNode(sx + 1, sy, tx, ty);
        }
        if (!isDogBlocked(sx - 1, sy))
        {
            openDogNode(sx - 1, sy);
            setDogDir(sx - 1, sy, 4);
            updateDogNode(sx - 1, sy, tx, ty);
        }
        if (!isDogBlocked(sx, sy + 1))
        {
            openDogNode(sx, sy + 1);
            setDogDir(sx, sy + 1, 1);
            updateDogNode(sx, sy + 1, tx, ty);
        }
        if (!isDogBlocked(sx, sy - 1))
        {
            openDogNode(sx, sy - 1);
            setDogDir(sx, sy - 1, 2);
            updateDogNode(sx, sy - 1, tx, ty);
        }
        closeDogNode(sx, sy);
        markDogVisited(sx, sy);
        int bestX = sx;
        int bestY = sy;
        int bestCost = 255;
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
                if (iOpenList2[iy][ix][0] == 1 && bestCost > iOpenList2[iy][ix][3])
                {
                    bestCost = iOpenList2[iy][ix][3];
                    bestX = ix;
                    bestY = iy;
                }
        // If the start had no open neighbour, bestX and bestY stay at the start and searchDog
        // returns at once because iOpenNum2 is 0.
        searchDog(bestX, bestY, tx, ty);
        // A request to reclaim the grids this call replaced; it does not affect the search result.
        System.gc();
    }

    /**
     * Builds the xman's search grid from scratch and searches from (sx,sy) to (tx,ty). Chase calls
     * pass the hero's tile as the start and the xman's tile as the target, so the parent sides at
     * the xman's tile lead back toward the hero; the walk back passes the patrol start instead.
     * Example: hero at (2,5), xman at (5,5), open floor with equal tile values: (3,5), (4,5) and
     * (5,5) all get side 3, so xmanStep walks the xman west one tile at a time.
     */
    private static void findXmanPath(int sx, int sy, int tx, int ty)
    {
        byVisited = null;
        iOpenList = null;
        byVisited = new boolean[iMapCy][iMapCx];
        iOpenList = new int[iMapCy][iMapCx][5];
        iVisitedNum = 0;
        iOpenNum = 0;
        // Every tile starts closed and parentless, with its own tile value as cost, its Manhattan
        // distance to the target as estimate and their sum in slot 3.
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
            {
                iOpenList[iy][ix][0] = 0;
                iOpenList[iy][ix][1] = tileMap[iy][ix];
                iOpenList[iy][ix][2] = Math.abs(iy - ty) + Math.abs(ix - tx);
                iOpenList[iy][ix][3] = iOpenList[iy][ix][1] + iOpenList[iy][ix][2];
                iOpenList[iy][ix][4] = 0;
            }
        openXmanNode(sx, sy);
        // The four neighbours are seeded the same way searchXman seeds them, with sides 3, 4, 1, 2
        // for east, west, south and north.
        if (!isXmanBlocked(sx + 1, sy))
        {
            openXmanNode(sx + 1, sy);
            setXmanDir(sx + 1, sy, 3);
            updateXmanNode(sx + 1, sy, tx, ty);
        }
        if (!isXmanBlocked(sx - 1, sy))
        {
            openXmanNode(sx - 1, sy);
            setXmanDir(sx - 1, sy, 4);
            updateXmanNode(sx - 1, sy, tx, ty);
        }
        if (!isXmanBlocked(sx, sy + 1))
        {
            openXmanNode(sx, sy + 1);
            setXmanDir(sx, sy + 1, 1);
            updateXmanNode(sx, sy + 1, tx, ty);
        }
        if (!isXmanBlocked(sx, sy - 1))
        {
            openXmanNode(sx, sy - 1);
            setXmanDir(sx, sy - 1, 2);
            updateXmanNode(sx, sy - 1, tx, ty);
        }
        // Closing after the seeding leaves iOpenNum equal to the number of open neighbours, and
        // marking the start visited stops a neighbour from reopening it.
        closeXmanNode(sx, sy);
        markXmanVisited(sx, sy);
        int bestX = sx;
        int bestY = sy;
        int bestCost = 255;
        for (int iy = 0; iy < iMapCy; iy++)
            for (int ix = 0; ix < iMapCx; ix++)
                if (iOpenList[iy][ix][0] == 1 && bestCost > iOpenList[iy][ix][3])
                {
                    bestCost = iOpenList[iy][ix][3];
                    bestX = ix;
                    bestY = iy;
                }
        // If no neighbour was open, bestX and bestY stay at the start and searchXman returns at
        // once because iOpenNum is 0.
        searchXman(bestX, bestY, tx, ty);
        System.gc();
    }

    /**
     * Picks the xman's next tile once it has reached tile (sx,sy), which is the dt_x, dt_y that
     * updateXman passes. It follows slot 4 of the current search grid one tile toward the search
     * start and turns the xman that way: side 1 means the next tile is above, so it faces up (1);
     * side 3 means left, facing 3. At the search start itself it either ends a walk back or
     * replans the chase.
     */
    private static void xmanStep(int sx, int sy)
    {
        if (sx == st_x && sy == st_y)
        {
            // A negative I_ST marks the walk back to the patrol start. Arriving there ends it, and
            // the xman resumes its patrol with the facing stored at xmanRoute[1].
            if (gRole2State[I_ST] < 0)
            {
                gRole2State[I_ST] = 0;
                gRole2State[I_F] = xmanRoute[1];
                return;
            }
            // Still chasing and the hero's I_T_F is 0: search again from the hero's current tile,
            // so the chase follows the hero's moves. The +2 and -2 sample a point just inside the
            // bottom-left corner, in map pixels; with 16-pixel tiles, x 32 and bottom y 48 give
            // tile (2,2).
            if (gRole2State[I_ST] > 0 && gRoleState[I_T_F] == 0)
            {
                st_x = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                st_y = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                nd_x = (gRole2State[I_X] + 2) / GameMap.tileWidth;
                nd_y = (gRole2State[I_Y] - 2) / GameMap.tileHeight;
                dt_x = nd_x;
                dt_y = nd_y;
                findXmanPath(st_x, st_y, nd_x, nd_y);
            }
        }
        // A tile with no parent has 0 in slot 4, which matches no case, so dt_x, dt_y and the
        // facing stay unchanged.
        switch (iOpenList[sy][sx][4])
        {
            case 1:
                dt_x = sx;
                dt_y = sy - 1;
                gRole2State[I_F] = 1;
                return;
            case 2:
                dt_x = sx;
                dt_y = sy + 1;
                gRole2State[I_F] = 0;
                return;
            case 3:
                dt_x = sx - 1;
                dt_y = sy;
                gRole2State[I_F] = 3;
                return;
            case 4:
                dt_x = sx + 1;
                dt_y = sy;
                gRole2State[I_F] = 2;
                return;
        }
    }

    /**
     * Same as xmanStep for the dog in gRole3State, with ndSx, ndSy as the search start and the
     * dog's search arrays.
     */
    private static void dogStep(int sx, int sy)
    {
        if (sx == ndSx && sy == ndSy)
        {
            if (gRole3State[I_ST] < 0)
            {
                gRole3State[I_ST] = 0;
                gRole3State[I_F] = dogRoute[1];
                return;
            }
            if (gRole3State[I_ST] > 0 && gRoleState[I_T_F] == 0)
            {
                ndSx = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                ndSy = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                dogSx = (gRole3State[I_X] + 2) / GameMap.tileWidth;
                dogSy = (gRole3State[I_Y] - 2) / GameMap.tileHeight;
                dogDx = dogSx;
                dogDy = dogSy;
                findDogPath(ndSx, ndSy, dogSx, dogSy);
            }
        }
        switch (iOpenList2[sy][sx][4])
        {
            case 1:
                dogDx = sx;
                dogDy = sy - 1;
                gRole3State[I_F] = 1;
                return;
            case 2:
                dogDx = sx;
                dogDy = sy + 1;
                gRole3State[I_F] = 0;
                return;
            case 3:
                dogDx = sx - 1;
                dogDy = sy;
                gRole3State[I_F] = 3;
                return;
            case 4:
                dogDx = sx + 1;
                dogDy = sy;
                gRole3State[I_F] = 2;
                return;
        }
    }

    /**
     * Loads the title background (0), the prompt (28) and both bottom strips (26, 27). The
     * prompt's position is set once here, centred and raised by 10 px, because drawTitle redraws
     * it every frame. Example: on a 176×208 screen a 100×20 prompt goes to (38, 84).
     */
    private static void loadTitle()
    {
        Resources.loadImage(0);
        Resources.loadImage(28);
        promptX = (GameCanvas.centerX - Resources.getImage((byte)28).getWidth() / 2);
        promptY = (GameCanvas.centerY - Resources.getImage((byte)28).getHeight() / 2 - 10);
        Resources.loadImage(27);
        Resources.loadImage(26);
    }

    /**
     * Frees exactly the four images loadTitle loaded; drawTitle calls it before leaving for the
     * menu or for the notice.
     */
    private static void unloadTitle()
    {
        Resources.unloadImage(0);
        Resources.unloadImage(28);
        Resources.unloadImage(27);
        Resources.unloadImage(26);
    }

    /**
     * Per-frame title handler for state 5: draws the background, the blinking prompt and one of
     * the two bottom strips, then reacts to keys.
     */
    private static void drawTitle()
    {
        GameCanvas.clearScreen(GameCanvas.graphics, 0); //清除屏幕
        GameCanvas.graphics.drawImage(Resources.getImage((byte)0), 0, 0, 0);
        // blinkTick runs 0 to 6 and wraps, so with blinkPeriod 3 the prompt shows on ticks 0 to 2
        // and hides on ticks 3 to 6: three frames on, four off.
        if (blinkTick < blinkPeriod)
            GameCanvas.graphics.drawImage(Resources.getImage((byte)28), promptX, promptY, 0);
        blinkTick = (blinkTick >= blinkPeriod * 2 ? 0 : blinkTick + 1);
        // Strip 27 is drawn once byISMSArr[3] is set and strip 26 until then; it sits 13 px above
        // the bottom edge.
        GameCanvas.graphics.drawImage(Resources.getImage((byte) (byISMSArr[3] > 0 ? 27 : 26)), 0, GameCanvas.screenHeight - 13, 0);
        // Key 64 sets state 3, which ends the loop in run and destroys the MIDlet.
        if (GameCanvas.isKeyPressed(64, true))
        {
            GameCanvas.setState((byte)3);
            return;
        }
        // Any other key is acted on only while Runtime.totalMemory() is below 6291456 bytes;
        // otherwise the title keeps blinking.
        if (Runtime.getRuntime().totalMemory() < 6291456L && GameCanvas.pressedKey != 0)
        {
            GameCanvas.resetKeys();
            // With byISMSArr[3] set, the title goes straight to the menu through the loading
            // state.
            if (byISMSArr[3] > 0)
            {
                unloadTitle();
                GameCanvas.setState((byte)6, (byte)4);
                return;
            }
            // Otherwise the notice is drawn and state 13 is set, which handleState does not
            // repaint over. waitSms then runs on this same thread, so no other frame runs until it
            // returns.
            unloadTitle();
            drawSmsText();
            GameCanvas.setState((byte)13);
            waitSms();
        }
    }

    /**
     * Loads the menu images and derives a fixed layout. Image 4 is a strip of iMenuCount equal
     * labels, image 3 is the popup whose height spaces the rows, image 2 gives the box size and
     * image 5 is the highlight drawn behind the selected row.
     */
    private static void loadMenu() {
        Resources.loadImage(1);
        Resources.loadImage(2);
        Resources.loadImage(3);
        Resources.loadImage(4);
        Resources.loadImage(5);
        iPopMenuX = GameCanvas.centerX - Resources.getImage((byte)3).getWidth() / 2;
        iPopMenuY = GameCanvas.centerY - Resources.getImage((byte)3).getHeight() / 2;
        // The centred value is overwritten, so the menu rows start from the top of the screen
        // whatever the popup's height.
        iPopMenuY = 0;
        // With six labels, a 240-pixel-wide strip gives 40-pixel slots.
        slotW = Resources.getImage((byte) 4).getWidth() / Game.iMenuCount;
        slotH = Resources.getImage((byte) 4).getHeight();
        // iMenuCount must be above 1, or this divides by zero. A 200-pixel popup with six rows
        // gives a gap of 40.
        int rowGap = Resources.getImage((byte) 3).getHeight() / (Game.iMenuCount - 1);
        boxW = Resources.getImage((byte) 2).getWidth();
        boxH = Resources.getImage((byte) 2).getHeight();
        // The first box is centred on half a row gap: rowGap 40 and boxH 30 give boxY 5.
        boxY = (Game.iPopMenuY + rowGap / 2 - Game.boxH / 2);
        boxX = (GameCanvas.centerX - boxW / 2);
        // With iPopMenuY at 0, yOffMenu equals boxY and becomes the space between boxes; rows then
        // step by boxH + yOffMenu, which is 35 px in the example above.
        yOffMenu = (Game.boxY - Game.iPopMenuY);
        // Offsets that centre a label slot and the highlight inside a box.
        xMenuOffIcon = (boxW / 2 - slotW / 2);
        yMenuOffIcon = (boxH / 2 - slotH / 2);
        xOffMenuSel = (boxW / 2 - Resources.getImage((byte) 5).getWidth() / 2);
        yOffMenuSel = (boxH / 2 - Resources.getImage((byte) 5).getHeight() / 2);
    }

    /**
     * Frees the five images loadMenu loaded; menuAction calls it before each listed action.
     */
    private static void unloadMenu() {
        Resources.unloadImage(1);
        Resources.unloadImage(2);
        Resources.unloadImage(3);
        Resources.unloadImage(4);
        Resources.unloadImage(5);
    }

    /**
     * Per-frame menu handler for state 6: it draws every row first and then applies this frame's
     * keys, so a move shows on the next frame.
     */
    private static void runMenu() {
        GameCanvas.clearScreen(null, 0);
        Resources.drawImage(1, GameCanvas.graphics, 0, 0);
        for (int i = 0; i < Game.iMenuCount; i++) {
            // The highlight is drawn before the label and under the full-screen clip, so the label
            // lands on top of it.
            if (i == Game.iMenuSel) {
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Resources.drawImage(5, GameCanvas.graphics, Game.boxX + Game.xOffMenuSel, Game.boxY + (Game.boxH + Game.yOffMenu) * i + Game.yOffMenuSel);
            }
            // The clip exposes a single slot, and the strip is shifted left by slotW × i so only
            // label i shows through: row 2 with 40-pixel slots draws the strip 80 px left of its
            // slot.
            GameCanvas.graphics.setClip(Game.boxX + Game.xMenuOffIcon, Game.boxY + (Game.boxH + Game.yOffMenu) * i + Game.yMenuOffIcon, Game.slotW, Game.slotH);
            Resources.drawImage(4, GameCanvas.graphics, Game.boxX + Game.xMenuOffIcon - Game.slotW * i, Game.boxY + (Game.boxH + Game.yOffMenu) * i + Game.yMenuOffIcon);
        }
        // Key 2 moves to the next row and wraps from the last row to row 0 by modulo.
        if (GameCanvas.isKeyPressed(2, true)) {
            Game.iMenuSel++;
            Game.iMenuSel %= Game.iMenuCount;
        }
        // Key 1 moves back and wraps from row 0 to the last row.
        if (GameCanvas.isKeyPressed(1, true)) {
            Game.iMenuSel--;
            Game.iMenuSel = ((Game.iMenuSel < 0) ? (Game.iMenuCount - 1) : Game.iMenuSel);
        }
        // Either key 16 or key 32 runs the action of the selected row.
        if (GameCanvas.isKeyPressed(16, true) || GameCanvas.isKeyPressed(32, true)) {
            GameCanvas.resetKeys();
            menuAction(Game.iMenuSel);
        }
    }

    /**
     * Maps menu rows to screens: 0 a new game, 1 level select (9), 2 settings (11), 3 ranking
     * (12), 4 help (10), 5 the exit prompt. Every row but 5 leaves through the loading state; the
     * exit prompt draws itself at once.
     */
    private static void menuAction(int index) {
        switch (index) {
            case 0: {
                // A new game starts at level 0 with score 0, three lives and every tip unseen, so
                // updateGame shows the tips again.
                iScore = 0;
                levelNo = 0;
                gByLife = 3;
                for (int i = 0; i < tipShown.length; i++) {
                    tipShown[i] = false;
                }
                unloadMenu();
                GameCanvas.setState((byte)1, (byte)4);
                return;
            }
            case 1: {
                unloadMenu();
                GameCanvas.setState((byte)9, (byte)4);
                return;
            }
            case 2: {
                unloadMenu();
                GameCanvas.setState((byte)11, (byte)4);
                return;
            }
            case 3: {
                unloadMenu();
                GameCanvas.setState((byte)12, (byte)4);
                return;
            }
            case 4: {
                unloadMenu();
                GameCanvas.setState((byte)10, (byte)4);
                return;
            }
            // The exit prompt is drawn directly and sets state 20 itself.
            case 5: {
                unloadMenu();
                showExitPrompt();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the exit question (message 0) with both buttons and switches to dialog state 20. The
     * button image is freed right after drawing, while the panel images stay loaded for
     * updateStageMsg's redraws.
     */
    private static void showExitPrompt() {
        GameCanvas.clearScreen(GameCanvas.graphics, 0);
        loadHud();
        loadPanel();
        setMsg(0);
        drawMsgBox();
        drawButtons(true, true);
        GameCanvas.setState((byte)20);
        unloadHud();
    }

    /**
     * Loads the soft-button image 8, whose left half is the left button and right half the right
     * button, and places them in the bottom corners. Example: a 60×16 image on a 176×208 screen
     * gives 30-pixel halves, the left one at (0,192) and the right one at (146,192).
     */
    private static void loadHud()
    {
        Resources.loadImage(8);
        btnHalfW = (Resources.getImage((byte)8).getWidth() / 2);
        btnH = Resources.getImage((byte)8).getHeight();
        leftBtnX = 0;
        leftBtnY = (GameCanvas.screenHeight - btnH);
        rightBtnX = (GameCanvas.screenWidth - btnHalfW);
        rightBtnY = leftBtnY;
    }

    private static void unloadHud() {
        Resources.unloadImage(8);
    }

    /**
     * Each button is the matching half of image 8 seen through a clip; the right one is drawn
     * shifted left by half the width so its right half falls inside the clip.
     */
    private static void drawButtons(boolean showLeft, boolean showRight)
    {
        if (showLeft)
            drawImageClipped((byte)8, leftBtnX, leftBtnY, leftBtnX, leftBtnY, btnHalfW, btnH);
        if (showRight)
            drawImageClipped((byte)8, rightBtnX - btnHalfW, rightBtnY, rightBtnX, rightBtnY, btnHalfW, btnH);
    }

    /**
     * Loads the message box (11) and the portrait strip (7) of iBlockCount cells and centres the
     * box on the screen. It sets xCur, yCur 3 px inside the box's corner, where drawMsgBox puts
     * the portrait and where flying portraits start, and clears any queued message.
     */
    private static void loadPanel() {
        Resources.loadImage(11);
        Resources.loadImage(7);
        msgW = Resources.getImage((byte)11).getWidth();
        msgH = Resources.getImage((byte)11).getHeight();
        msgX = (GameCanvas.centerX - msgW / 2);
        msgY = (GameCanvas.centerY - msgH / 2);
        // With seven cells, a 140-pixel strip gives 20-pixel portraits.
        cellW = Resources.getImage((byte)7).getWidth() / Game.iBlockCount;
        cellH = Resources.getImage((byte)7).getHeight();
        xCur = msgX + 3;
        yCur = msgY + 3;
        iMsgID = 0;
        iShowMsg = false;
    }

    private static void unloadPanel() {
        Resources.unloadImage(11);
        Resources.unloadImage(7);
    }

    /**
     * Draws one page of the help text, messages[28], inside the help area, starting at character
     * m_Offset and wrapping by character width. When the next line would enter the last two lines
     * of the area, which drawPageNum uses, it stores that character's index in m_Offset and clears
     * m_Continue; when the text ends it sets m_Continue.
     */
    private static void drawHelpText()
    {
        int startX = helpX;
        int x = startX;
        int y = helpY;
        setClip(helpX, helpY, helpW, helpH);
        // The popup image is redrawn under the help clip first, which wipes the previous page;
        // image 3 must still be loaded.
        drawImageOn((byte)3, iPopMenuX, iPopMenuY);
        GameCanvas.graphics.setColor(16777215);
        int size = messages[28].length();
        int xend = helpX + helpW;
        int yend = helpY + helpH - GameCanvas.font.getHeight() * 2;
        for (int i = m_Offset; i < size; i++)
        {
            char ch = messages[28].charAt(i);
            int wc = GameCanvas.font.charWidth(ch);
            // A character wraps before it is drawn whenever it would touch or pass the right edge,
            // so no glyph crosses xend.
            if (x + wc >= xend)
            {
                x = startX;
                y += GameCanvas.font.getHeight();
                // Page full: this character becomes the first one of the next page.
                if (y >= yend)
                {
                    m_Continue = false;
                    m_Offset = i;
                    return;
                }
            }
            GameCanvas.drawChar(ch, x, y);
            x += wc;
        }
        m_Continue = true;
    }

    /**
     * Draws the page label, made of the number, a fixed "/2" and a fixed suffix character,
     * right-aligned on the last line of the help area; the total of 2 never changes.
     */
    private static void drawPageNum(int pagenum)
    {
        String pagenumStr = new StringBuffer(String.valueOf(pagenum)).append("/2\u9875").toString();
        int pagenumStrW = GameCanvas.font.stringWidth(pagenumStr);
        int pagenumStrX = helpX + helpW - pagenumStrW;
        int pagenumStrY = helpY + helpH - GameCanvas.font.getHeight();
        GameCanvas.graphics.drawString(pagenumStr, pagenumStrX, pagenumStrY, 0);
    }

    /**
     * Draws the message box, a portrait and one page of messages[iMsgID] from m_Offset, wrapping
     * like drawHelpText but 6 px inside the box edge and starting right of the portrait. Calling
     * it again after m_Continue is false shows the next page, because m_Offset then points at the
     * first character that did not fit.
     */
    private static void drawMsgBox() {
        drawImageClipped((byte)11, msgX, msgY, msgX, msgY, msgW, msgH);
        // Messages below pairMsgBase show portrait cell 0; later ones show the cell of pair
        // msgPair.
        if (iMsgID < pairMsgBase)
            drawImageClipped((byte)7, xCur, yCur, xCur, yCur, cellW, cellH);
        else
            drawImageClipped((byte)7, xCur - msgPair * cellW, yCur, xCur, yCur, cellW, cellH);
        int startX = xCur + cellW;
        int x = startX;
        int y = yCur;
        // The portrait clip is replaced by the full screen before the text; otherwise drawChar
        // would be cut to the portrait cell.
        setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(16777215);
        int size = messages[iMsgID].length();
        int xend = msgX + msgW - 6;
        // Lines start only while y stays one line height above the box bottom less 6 px, so the
        // last line stays inside the box.
        int yend = yCur + msgH - 6 - GameCanvas.font.getHeight();
        for (int i = m_Offset; i < size; i++)
        {
            char ch = messages[iMsgID].charAt(i);
            int wc = GameCanvas.font.charWidth(ch);
            if (x + wc >= xend)
            {
                x = startX;
                y += GameCanvas.font.getHeight();
                if (y >= yend)
                {
                    m_Continue = false;
                    m_Offset = i;
                    return;
                }
            }
            GameCanvas.drawChar(ch, x, y);
            x += wc;
        }
        m_Continue = true;
    }

    /**
     * Queues message no. On its next frame updateGame draws it and moves to state 20, and it is
     * shown from its first character.
     */
    public static void setMsg(int no) {
        iMsgID = no;
        iShowMsg = true;
        m_Continue = false;
        m_Offset = 0;
    }

    /**
     * Applies a tap to the pairs. selectedPair is the pair with one tile uncovered, or -1 for
     * none. A pair completes only when its other tile's flag is already set. A tap on another pair
     * covers the selected pair again and only shows the new portrait's message. pendingMsgID is
     * shown once the camera arrives.
     */
    private static void handleTileTap(int touchedX, int touchedY)
    {
        // The pairs rows are tested in order and the first matching tile wins; a tap on a tile
        // that belongs to no pair changes nothing.
        for (int i = 0; i < pairCount; i++)
        {
            if (touchedX == pairs[i][1] && touchedY == pairs[i][2])
            {
                if (selectedPair == -1) // first portrait of a pair selected
                {
                    // The tapped pair becomes the selection. Its reveal message, offset [4], waits
                    // in pendingMsgID until updateCamera ends the scroll, and the first portrait,
                    // using cell fDlgIdx, starts from the message box corner.
                    selectedPair = i;
                    setTileState(i, true, 1);
                    pendingMsgID = pairs[i][4] + pairMsgBase;
                    fDlgIdx = i;
                    firstFlying = true;
                    secondFlying = false;
                    xFirstPopMan = xCur;
                    yFirstPopMan = yCur;
                }
                else if (selectedPair == i)
                {
                    // Tapping the same first tile again while only it is uncovered changes nothing
                    // but msgPair.
                    if (canTapTile(i, false))
                    {
                        setTileState(i, true, 1);
                        markTilesDone(i);
                        selectedPair = -1;
                        // Completion queues the pair's second message, offset [8], and
                        // markTilesDone changes both tiles on the map.
                        pendingMsgID = pairs[i][8] + pairMsgBase;
                        // pairsFound counts completed pairs; the level is won when it reaches
                        // pairCount.
                        pairsFound++;
                        firstFlying = true;
                        fDlgIdx2 = i;
                        secondFlying = true;
                        xSecondPopMan = xCur;
                        ySecondPopMan = yCur;
                    }
                }
                else // a portrait of a different pair: reset the selection
                {
                    // Both uncovered flags of the old selection are cleared, so a half-found pair
                    // has to be started again.
                    setTileState(selectedPair, true, 0);
                    setTileState(selectedPair, false, 0);
                    selectedPair = -1;
                    pendingMsgID = (pairs[i][4] + pairMsgBase);
                    fDlgIdx2 = i;
                    firstFlying = true;
                    secondFlying = true;
                    xSecondPopMan = xCur;
                    ySecondPopMan = yCur;
                }
                // msgPair picks the portrait cell drawMsgBox shows for messages from
                // pairMsgBase on.
                msgPair = i;
                return;
            }
            // Second tile of pair i. When this tile is the pair's only uncovered one and it is
            // tapped again, nothing changes but msgPair.
            if (touchedX == pairs[i][5] && touchedY == pairs[i][6])
            {
                if (selectedPair == -1)
                {
                    selectedPair = i;
                    setTileState(i, false, 1);
                    pendingMsgID = (pairs[i][4] + pairMsgBase);
                    fDlgIdx = i;
                    firstFlying = true;
                    secondFlying = false;
                    xFirstPopMan = xCur;
                    yFirstPopMan = yCur;
                }
                else
                {
                    if (selectedPair == i)
                    {
                        if (!canTapTile(i, true))
                        {
                            msgPair = i;
                            return;
                        }
                        setTileState(i, false, 1);
                        markTilesDone(i);
                        selectedPair = -1;
                        pendingMsgID = (pairs[i][8] + pairMsgBase);
                        pairsFound++;
                    }
                    else
                    {
                        setTileState(selectedPair, true, 0);
                        setTileState(selectedPair, false, 0);
                        selectedPair = -1;
                        pendingMsgID = (pairs[i][4] + pairMsgBase);
                    }
                    // A completion and a reset from this tile both start the second portrait
                    // flying with cell i; firstFlying keeps its value.
                    fDlgIdx2 = i;
                    secondFlying = true;
                    xSecondPopMan = xCur;
                    ySecondPopMan = yCur;
                }
                msgPair = i;
                return;
            }
        }
    }

    /**
     * Calls GameMap.setTile with first argument 1 and value 12 at both tiles of pair i. tileMap,
     * the copy startLevel took for the path searches, is not updated here.
     */
    private static void markTilesDone(int i)
    {
        GameMap.setTile(1, pairs[i][1], pairs[i][2], 12);
        GameMap.setTile(1, pairs[i][5], pairs[i][6], 12);
    }

    /**
     * True when slot 3 (touchLeft, the first tile) or slot 7 (the second tile) is positive.
     * loadLevel fills both slots from the level file, and setTileState changes them.
     */
    private static boolean canTapTile(int i, boolean touchLeft)
    {
        if (touchLeft)
        {
            if (pairs[i][3] > 0)
                return true;
        }
        else if (pairs[i][7] > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Writes slot 3 for the first tile or slot 7 for the second; handleTileTap passes 1 to uncover
     * and 0 to cover.
     */
    private static void setTileState(int i, boolean touchLeft, int value)
    {
        if (touchLeft)
            pairs[i][3] = value;
        else
            pairs[i][7] = value;
    }

    /**
     * Starts a camera scroll that centres tile (nodeX,nodeY) in the view, clamped only at the
     * map's top-left; updateCamera then moves cameraStep pixels per frame. The distance is counted
     * in whole steps and the remainder is dropped: a centre x of 168 with halfViewW 120 asks for
     * Cx 48, which from Cx 0 is 9 steps of 5 and stops at 45.
     */
    private static void centerCamera(int nodeX, int nodeY)
    {
        // Pixel centre of the tile: column 10 with 16-pixel tiles gives 168.
        int scrCx = nodeX * GameMap.tileWidth + GameMap.tileWidth / 2;
        int scrCy = nodeY * GameMap.tileHeight + GameMap.tileHeight / 2;
        int halfScrCx = (scrCx - halfViewW);
        int halfScrCy = (scrCy - halfViewH);
        halfScrCx = ((halfScrCx < 0) ? 0 : halfScrCx);
        halfScrCy = ((halfScrCy < 0) ? 0 : halfScrCy);
        m_ScrollX = (halfScrCx - Cx) / cameraStep;
        m_ScrollY = (halfScrCy - Cy) / cameraStep;
        cameraMoving = true;
    }

    /**
     * Advances a scroll started by centerCamera by one step on each axis that still has steps.
     * When none remain it ends the scroll: on level entry it places the hero at its start tile,
     * and otherwise it shows the message the last tap queued. updateGame calls it only while
     * cameraMoving, so the arrival branch runs once per scroll.
     */
    private static void updateCamera()
    {
        if (m_ScrollX == 0 && m_ScrollY == 0)
        {
            cameraMoving = false;
            if (iFirstEnter)
            {
                iFirstEnter = false;
                // The hero's position is kept relative to the camera: the start tile's map pixels
                // minus Cx and Cy, with x I_SP px inside the tile and the bottom edge I_H below
                // the tile's top. Clearing I_T_F lets updateGame draw the hero and readInput move
                // it.
                gRoleState[I_X] = heroStart[0] * GameMap.tileWidth + gRoleState[I_SP] - Cx;
                gRoleState[I_Y] = heroStart[1] * GameMap.tileHeight + gRoleState[I_H] - Cy;
                gRoleState[I_T_F] = 0;
                return;
            }
            setMsg(pendingMsgID);
        } else {
            // Each step moves cameraStep pixels and uses up one step; reaching a map edge drops
            // the steps left on that axis.
            if (m_ScrollX != 0) {
                if (m_ScrollX < 0) {
                    Cx = (Cx - cameraStep);
                    m_ScrollX += 1;
                } else {
                    Cx = (Cx + cameraStep);
                    m_ScrollX -= 1;
                }
                if (Cx < 0) {
                    Cx = 0;
                    m_ScrollX = 0;
                }
                // The far edge is enforced only here, since centerCamera clamps at 0 alone: a
                // 320-pixel map with a 240-pixel view caps Cx at 80.
                if (Cx > GameMap.mapWidth - viewWidth) {
                    Cx = (GameMap.mapWidth - viewWidth);
                    m_ScrollX = 0;
                }
            }
            if (m_ScrollY != 0) {
                if (m_ScrollY < 0) {
                    Cy = (Cy - cameraStep);
                    m_ScrollY += 1;
                } else {
                    Cy = (Cy + cameraStep);
                    m_ScrollY -= 1;
                }
                if (Cy < 0) {
                    Cy = 0;
                    m_ScrollY = 0;
                }
                if (Cy > GameMap.mapHeight - viewHeight) {
                    Cy = (GameMap.mapHeight - viewHeight);
                    m_ScrollY = 0;
                }
            }
        }
    }

    /**
     * Entry point for a tile chosen elsewhere. It parks the hero on (tileX,tileY), which hides it
     * and sends the direction keys to moveHero, scrolls the camera there and applies the tap to
     * the portrait pairs.
     */
    public static void onTap(int tileX, int tileY)
    {
        gRoleState[I_T_F] = 1;
        gRoleState[I_T_X] = tileX;
        gRoleState[I_T_Y] = tileY;
        centerCamera(gRoleState[I_T_X], gRoleState[I_T_Y]);
        handleTileTap(tileX, tileY);
        // Status 1 selects the second cell of the status icon in the bottom bar.
        gRoleState[I_STATUS] = 1;
    }

    /**
     * Steps the hero out of its parked tile by one tile in direction 0 down, 1 up, 2 right or 3
     * left, in view coordinates. If the landing point is blocked nothing changes and the hero
     * stays parked. Otherwise it is released, and the level-0 rule below may queue message 29,
     * which costs a life once confirmed.
     */
    private static void moveHero(byte direction)
    {
        // The parked tile's corner, converted to view coordinates by taking the camera offset off.
        int mapX = gRoleState[I_T_X] * GameMap.tileWidth;
        int mapY = gRoleState[I_T_Y] * GameMap.tileHeight;
        mapX -= Cx;
        mapY -= Cy;
        switch (direction)
        {
            case 0:
                // I_SP is a divisor here: with 16-pixel tiles and speed 5 the hero lands 3 px
                // inside the tile's left edge. y is the bottom edge, I_H below the top of the tile
                // beneath.
                gRoleState[I_X] = (mapX + GameMap.tileWidth / gRoleState[I_SP]);
                gRoleState[I_Y] = (mapY + GameMap.tileHeight + gRoleState[I_H]);
                break;
            case 1:
                gRoleState[I_X] = (mapX + GameMap.tileWidth / gRoleState[I_SP]);
                gRoleState[I_Y] = mapY;
                break;
            case 2:
                gRoleState[I_X] = (mapX + GameMap.tileWidth);
                gRoleState[I_Y] = (mapY + GameMap.tileHeight);
                break;
            case 3:
                // Left: the hero's right edge ends 1 px short of the parked tile's left edge.
                gRoleState[I_X] = (mapX - gRoleState[I_W] - 1);
                gRoleState[I_Y] = (mapY + GameMap.tileHeight);
                break;
            default:
                break;
        }
        // The test uses the hero's bottom-left point, 1 px inside it.
        if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + 1, gRoleState[I_Y] - 1))
            return;
        // Released: the hero is drawn and driven by readInput again, and the status icon goes back
        // to cell 0.
        gRoleState[I_T_F] = 0;
        gRoleState[I_STATUS] = 0;
        // first level: exits at (1,7) and (3,9) are closed until the required portraits are open
        if (levelNo == 0 && canTapTile(1, true) && canTapTile(1, false)
                && (gRoleState[I_T_X] == 1 && gRoleState[I_T_Y] == 7 || gRoleState[I_T_X] == 3 && gRoleState[I_T_Y] == 9))
        {
            // The rule applies only once both tiles of pair 1 are uncovered. From (1,7), if any of
            // pairs 2 to 5 still has its first tile covered, message 29 is queued whichever way
            // the hero left.
            if (gRoleState[I_T_X] == 1 && gRoleState[I_T_Y] == 7
                    && (!canTapTile(2, true) || !canTapTile(3, true) || !canTapTile(4, true) || !canTapTile(5, true)))
            {
                setMsg(29);
                return;
            }
            // Leaving down, up or left is let pass only when pairs 2 to 5 have their first tiles
            // uncovered, and leaving right only when pair 0 has; every other case reaches message
            // 29. Example: at (3,9), stepping right with pair 0's first tile covered queues 29.
            switch (direction)
            {
                case 0:
                case 1:
                case 3:
                    if (canTapTile(2, true) && canTapTile(3, true) && canTapTile(4, true) && canTapTile(5, true))
                        return;
                    break;
                case 2:
                    if (!canTapTile(0, true))
                        break;
                    return;
                default:
                    return;
            }
            setMsg(29);
        }
    }

    /**
     * Ends a run: records iScore in the ranking, shows message 26 if it entered the table or 27 if
     * not, and sets dialog state 20 with only the left button. The panel stays loaded until
     * updateStageMsg confirms.
     */
    private static void showFinalScore() {
        loadHud();
        loadPanel();
        insertScore(iScore);
        clearRect(0);
        setMsg((newHighScore ? 26 : 27));
        drawMsgBox();
        GameCanvas.setState((byte)20);
        drawButtons(true, false);
        unloadHud();
    }

    /**
     * Level-cleared screen, state 17. On confirm it advances levelNo and, when the new level was
     * not unlocked yet, raises lev and saves; it then loads the next level or, past the last one,
     * shows the final score. Example: clearing level 2 with lev 3 sets levelNo 3 and lev 4.
     */
    private static void updateLevelMsg() {
        if (GameCanvas.isKeyPressed(16, true) || GameCanvas.isKeyPressed(32, true)) {
            levelNo++;
            if (levelNo + 1 > lev) {
                lev = levelNo + 1;
                Resources.saveData();
            }
            // iLevelCount is 7, so confirming after level 6 goes to the final score instead of
            // loading a level 7.
            if (levelNo >= iLevelCount) {
                showFinalScore();
                return;
            }
            GameCanvas.setState((byte)1, (byte)4);
        }
    }

    /**
     * Game-over screen, state 8: confirm moves on to the final score dialog.
     */
    private static void updateGameOver() {
        if (GameCanvas.isKeyPressed(16, true) || GameCanvas.isKeyPressed(32, true))
            showFinalScore();
    }

    /**
     * Ranking screen, state 12: key 64 returns to the menu through loading. drawRank freed its
     * images right after drawing, so nothing is left to free here.
     */
    private static void updateBack() {
        if (GameCanvas.isKeyPressed(64, true)) {
            GameCanvas.setState((byte)6, (byte)4);
        }
    }

    /**
     * Help screen, state 10. Key 64 frees the popup image that drawHelp kept loaded and returns to
     * the menu. Keys 2 and 1 show pages 2 and 1, but only when the text did not fit on one page.
     */
    private static void updateHelpScreen() {
        if (GameCanvas.isKeyPressed(64, true)) {
            unloadPopupBox();
            GameCanvas.setState((byte)6, (byte)4);
        }
        // Page 2 continues from the m_Offset saved at the last overflow. Pressing 2 again redraws
        // the same page, since m_Offset only moves when a page overflows.
        if (GameCanvas.isKeyPressed(2, true) && m_HelpPageMore > 0) {
            drawHelpText();
            drawPageNum(2);
        }
        // Page 1 restarts at character 0.
        if (GameCanvas.isKeyPressed(1, true) && m_HelpPageMore > 0) {
            m_Offset = 0;
            m_Continue = false;
            drawHelpText();
            drawPageNum(1);
        }
    }

    /**
     * Runs dialog state 20. Confirm (keys 16 or 32) pages the text until m_Continue is set, then
     * acts on the message. 29 or a set loseLife cost a life, 0 quits, 26 and 27 end the score
     * screen, 25 ends the run, and anything else returns to play. 29, 0, 26 and 27 are checked
     * before loseLife.
     */
    private static void updateStageMsg() {
        if (GameCanvas.isKeyPressed(16, true) || GameCanvas.isKeyPressed(32, true)) {
            // A message longer than one page is paged with drawMsgBox in the else branch; its
            // action only happens once the last page has been shown.
            if (m_Continue) {
                if (iMsgID == 29) {
                    // Lives never go below 0. At 0 the level is freed and the game-over screen
                    // loads; otherwise the same level reloads, because levelNo is unchanged.
                    gByLife--;
                    if (gByLife <= 0) {
                        gByLife = 0;
                        endLevel();
                        iShowMsg = false;
                        GameCanvas.setState((byte)8, (byte)4);
                        return;
                    }
                    endLevel();
                    GameCanvas.setState((byte)1, (byte)4);
                    return;
                }
                if (iMsgID == 0) // exit confirmed
                {
                    Resources.saveData();
                    appMIDlet.instance.notifyDestroyed();
                    return;
                }
                if (iMsgID == 26) {
                    unloadPanel();
                    GameCanvas.setState((byte)6, (byte)15);
                    appMIDlet.instance.enterName();
                    return;
                }
                if (iMsgID == 27) {
                    unloadPanel();
                    GameCanvas.setState((byte)6, (byte)4);
                    return;
                }
                // loseLife is not cleared here; loadLevel clears it when the level reloads.
                if (loseLife) {
                    gByLife--;
                    if (gByLife <= 0) {
                        gByLife = 0;
                        endLevel();
                        iShowMsg = false;
                        GameCanvas.setState((byte)8, (byte)4);
                        return;
                    }
                    endLevel();
                    GameCanvas.setState((byte)1, (byte)4);
                    return;
                }
                if (iMsgID == 25) {
                    iShowMsg = false;
                    endLevel();
                    showFinalScore();
                    return;
                }
                // Any other message resumes the state that was pending, normally play.
                iShowMsg = false;
                GameCanvas.enterPendingState();
                // Back in play after a pair message while a pair is half found, the flying
                // portraits restart from the message box corner xCur, yCur.
                if (GameCanvas.getState(false) == 1 && iMsgID >= pairMsgBase && selectedPair != -1) {
                    if (firstFlying && !secondFlying)
                    {
                        xFirstPopMan = xCur;
                        yFirstPopMan = yCur;
                    }
                    if (secondFlying) {
                        xSecondPopMan = xCur;
                        ySecondPopMan = yCur;
                    }
                }

                // Win check: with every pair found and no bonus running yet, the bonus count
                // starts along with message 24. The next confirm after that adds what is left of
                // the bonus at once, frees the level and loads the level-cleared screen. Example:
                // 12 seconds left give 1200 bonus points.
                if (m_Successful || pairsFound < pairCount) {
                    if (m_Successful) {
                        m_Successful = false;
                        iScore = (iScore + iBonusTime);
                        iBonusTime = 0;
                        endLevel();
                        GameCanvas.setState((byte)17, (byte)4);
                    }
                } else {
                    m_Successful = true;
                    iBonusTime = iTimeLeft * 100;
                    firstFlying = false;
                    secondFlying = false;
                    setMsg(24);
                }
            } else {
                drawMsgBox();
            }
        }
        // Key 64 dismisses message 0 back to the menu, or message 25 straight back to play without
        // reloading, since the level's resources are still loaded.
        if (GameCanvas.isKeyPressed(64, true)) {
            if (iMsgID == 0) {
                unloadPanel();
                GameCanvas.setState((byte)6, (byte)4);
            }
            if (iMsgID == 25) {
                iShowMsg = false;
                GameCanvas.setState((byte)1);
                return;
            }
        }
        // count the remaining time into the score
        if (m_Successful && iBonusTime > 0) {
            // Runs every dialog frame while the bonus lasts, moving 10 points from iBonusTime to
            // iScore: 1200 points take 120 frames, about 12 seconds at 100 ms a frame. Only the
            // score part of the top bar is redrawn, clipped to six digit widths past the label's
            // end.
            iBonusTime = (iBonusTime - 10);
            iScore = (iScore + 10);
            setClip(cutX, cutY, iScoreBoxOffsetX + digitW * 6, cutCy);
            drawImageOn((byte)6, cutX, cutY);
            setClip(cutX, cutY, cutCx, cutCy);
            GameCanvas.graphics.setColor(Game.textColor);
            GameCanvas.graphics.drawString(Game.strScrLabel, scorex, scorey, 0);
            Resources.drawNumber(Resources.getImage((byte)15), GameCanvas.graphics, new StringBuffer().append(iScore).toString(), iScoreBoxOffsetX, iScoreBoxOffsetY, digitW, digitH);
        }
    }

    /**
     * Loads the digit strip (15), cut into 11 equal cells, whose cell size drawNumber uses
     * everywhere scores, lives and time are drawn.
     */
    private static void loadDigits()
    {
        Resources.loadImage(15);
        digitW = (Resources.getImage((byte)15).getWidth() / 11);
        digitH = Resources.getImage((byte)15).getHeight();
    }

    private static void unloadDigits() {
        Resources.unloadImage(15);
    }

    /**
     * Scales the hero's base speed by percent with integer division: speed 5 gives 3 at 60 and 1
     * at 30.
     */
    public static int speedFor(int percent) {
        return gRoleState[I_SP] * percent / 100;
    }

    /**
     * Shows the finished level's picture, image 16 + levelNo, with a fixed caption in the
     * bottom-left corner. The image is freed right after it is drawn, because this screen is drawn
     * only once.
     */
    private static void drawNextLevel(int levelNo) {
        Resources.loadImage(16 + levelNo);
        clearRect(0);
        drawImageOn((byte)(16 + levelNo), 0, 0);
        Resources.unloadImage(16 + levelNo);
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString("\u4e0b\u4e00\u5173", 0, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
    }

    /**
     * Draws the game-over picture (23) with only the left button, once, on entering state 8.
     */
    private static void showGameOver() {
        Resources.loadImage(23);
        clearRect(0);
        drawImageOn((byte)23, 0, 0);
        loadHud();
        drawButtons(true, false);
        unloadHud();
    }

    /**
     * Prepares a level in a fixed order: HUD images and sizes first, then the map, whose tile size
     * loadLevel needs, then the hero sprite, whose animation loadLevel sets, then the level data.
     * After that come the chaser sprites, which need the facings loadLevel read, the opening
     * camera scroll and finally the tile copy the path searches use.
     */
    private static void startLevel()
    {
        // digitH is read below when the life and score numbers are placed, so the digits load
        // first.
        loadDigits();
        Resources.loadImage(6);
        cutX = 0;
        cutY = 0;
        cutCx = GameCanvas.screenWidth;
        cutCy = GameCanvas.screenHeight;
        Cx = 0;
        Cy = 0;
        iHUDCy = Resources.getImage((byte)6).getHeight();
        loadHud();
        loadPanel();
        // The map file name comes from the level number: level 2 reads /map2.map.
        new GameMap(new StringBuffer("/map").append(levelNo).append(".map").toString());
        viewX = 0;
        viewY = cutY + iHUDCy;
        viewWidth = cutCx;
        // The play view fills the screen between one HUD bar at the top and one at the bottom: on
        // a 208-pixel screen with 20-pixel bars it runs from y 20 for 168 px.
        viewHeight = cutCy - iHUDCy * 2;
        halfViewW = (viewWidth / 2);
        halfViewH = (viewHeight / 2);
        heroSprite = new Sprite("/hero.dat");
        gRoleState[I_X] = 0;
        // Default hero values; loadLevel then replaces x, y and facing from the level file. Speed
        // 5 means 5 px a frame, and the hero is 14×18 px.
        gRoleState[I_Y] = 25;
        gRoleState[I_SP] = 5;
        gRoleState[I_SPFT] = 0;
        gRoleState[I_F] = 6;
        gRoleState[I_W] = 14;
        gRoleState[I_H] = 18;
        gRoleState[I_T_H] = 0;
        gRoleState[I_T_F] = 0;
        heroSprite.setAnimation(6, false);
        Resources.loadImage(14);
        // Image 14 holds three status cells, picked by I_STATUS.
        iStatusWidth = Resources.getImage((byte)14).getWidth() / 3;
        iStatusHeight = Resources.getImage((byte)14).getHeight();
        iStatusOffsetX = btnHalfW;
        // The status icon sits in the bottom bar right of the left button, followed by the life
        // label and count.
        iStatusOffsetY = viewY + viewHeight;
        lifeLabelX = iStatusOffsetX + iStatusWidth;
        lifeLabelY = iStatusOffsetY + iHUDCy / 2 - lifeLabelH / 2;
        lifeNumX = lifeLabelX + lifeLabelW;
        lifeNumY = iStatusOffsetY + iHUDCy / 2 - digitH / 2;
        scorex = 0;
        scorey = iHUDCy / 2 - scoreLabelH / 2;
        iScoreBoxOffsetX = scorex + scoreLabelW;
        iScoreBoxOffsetY = iHUDCy / 2 - digitH / 2;
        iTimeBoxOffsetX = GameCanvas.screenWidth - digitW * 2;
        iTimeBoxOffsetY = iHUDCy / 2 - digitH / 2;
        timeLabelX = iTimeBoxOffsetX - timeLabelW;
        timeLabelY = iHUDCy / 2 - timeLabelH / 2;
        portraitHomeX = GameCanvas.centerX - cellW / 2;
        portraitHomeY = cutY + iHUDCy / 2 - cellH / 2;
        xFirstPopMan = xSecondPopMan = xCur;
        yFirstPopMan = ySecondPopMan = yCur;
        // Both portraits start at the message box corner, and their speed is a third of the way to
        // portraitHomeX, portraitHomeY in the top bar. Example: from x 30 to a home of 100 the
        // speed is -23, so x goes 30, 53, 76, 99 and is clamped to 100 on the fourth frame.
        xSpeedFirstPopMan = ((xFirstPopMan - portraitHomeX) / 3);
        ySpeedFirstPopMan = ((yFirstPopMan - portraitHomeY) / 3);
        selectedPair = -1;
        // loadLevel needs heroSprite and GameMap's tile size, both set above.
        loadLevel(levelNo);
        if (hasXman) {
            xmanSprite = new Sprite("/xman.dat");
            xmanSprite.setAnimation(gRole2State[I_F], true);
        }
        if (hasDog) {
            dogSprite = new Sprite("/dog.dat");
            dogSprite.setAnimation(gRole3State[I_F], true);
        }
        // With iFirstEnter set, updateCamera places the hero when the opening scroll ends; I_T_F 1
        // keeps the hero hidden until then, and readInput ignores keys while the camera moves.
        iFirstEnter = true;
        centerCamera(heroStart[0], heroStart[1]);
        gRoleState[I_T_F] = 1;
        // tileMap is this class's own copy of the tiles for the searches, indexed by row then
        // column; iMapCy and iMapCx must match its size.
        tileMap = new byte[GameMap.rows][GameMap.cols];
        GameMap.copyTiles(tileMap);
        iMapCy = GameMap.rows;
        iMapCx = GameMap.cols;
    }

    /**
     * Frees what startLevel and play loaded and drops the sprites and search grids. hasXman and
     * hasDog still hold this level's values, which decides which chaser images are freed.
     */
    private static void endLevel()
    {
        unloadDigits();
        Resources.unloadImage(6);
        unloadHud();
        unloadPanel();
        heroSprite = null;
        Resources.unloadImage(10);
        Resources.unloadImage(9);
        if (hasXman) {
            xmanSprite = null;
            Resources.unloadImage(12);
        }
        if (hasDog) {
            dogSprite = null;
            Resources.unloadImage(13);
        }
        tileMap = null;
        iOpenList = null;
        byVisited = null;
        iOpenList2 = null;
        byVisited2 = null;
        System.gc();
    }

    private static void setClip(int x, int y, int width, int height) {
        GameCanvas.graphics.setClip(x, y, width, height);
    }

    /**
     * Resets the clip to the cut rectangle, the whole screen after startLevel, and fills it with
     * color.
     */
    private static void clearRect(int color) {
        setClip(cutX, cutY, cutCx, cutCy);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(cutX, cutY, cutCx, cutCy);
    }

    /**
     * Fills only the play view between the HUD bars.
     */
    private static void fillView(int color)
    {
        setClip(viewX, viewY, viewWidth, viewHeight);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Tests aRole, whose position is in map pixels, against bRole, whose position is
     * camera-relative, by adding the camera offset Cx, Cy to bRole's corner.
     */
    private static boolean collides(int[] aRole, int[] bRole)
    {
        return Resources.intersects(Cx + bRole[I_X], Cy + bRole[I_Y], bRole[I_W], bRole[I_H], aRole[I_X], aRole[I_Y], aRole[I_W], aRole[I_H]);
    }

    /**
     * One play frame for state 1: input, both chasers, capture checks, first-time tips, then the
     * camera or the clock, followed by drawing the view, map, roles, HUD, any queued message and
     * the flying portraits. Capture and tips only queue a message; it shows when the iShowMsg
     * block below draws it and switches to state 20.
     */
    private static void updateGame()
    {
        clearRect(16777215);
        readInput();
        updateXman();
        updateDog();
        // Being caught queues message 22 and sets loseLife, which costs a life once
        // confirmed. I_T_H 0 ends the limited view.
        if ((gRole2State[I_ST] > 0) && collides(gRole2State, gRoleState)) {
            setMsg(22);
            loseLife = true;
            gRoleState[I_T_H] = 0;
        }
        if ((gRole3State[I_ST] > 0) && collides(gRole3State, gRoleState)) {
            setMsg(22);
            loseLife = true;
            gRoleState[I_T_H] = 0;
        }
        // A facing below 4 means the hero is walking, so tip 1 appears on the first step and not
        // again until a new game clears tipShown.
        if ((gRoleState[I_F] < 4) && (!tipShown[0])) {
            setMsg(1);
            tipShown[0] = true;
        }
        // Tip 7 appears the first time the xman's rectangle overlaps the part of the map the
        // camera shows.
        if ((!tipShown[7]) && hasXman
                && Resources.intersects(gRole2State[I_X], gRole2State[I_Y], gRole2State[I_W], gRole2State[I_H], Cx, Cy, viewWidth, viewHeight)) {
            setMsg(7);
            tipShown[7] = true;
        }
        if (cameraMoving) {
            updateCamera();
        } else if ((!iShowMsg) && (!m_Successful)) {
            // The clock counts frames, not real time: each frame adds frameDelay (100), so 10
            // frames take one second off iTimeLeft. It stands still while the camera scrolls, a
            // message is up or the bonus is counted.
            iTimeStep = (int) (iTimeStep + frameDelay);
            if (iTimeStep >= 1000) {
                iTimeStep = 0;
                iTimeLeft--; //剩余游戏的时间
                if (iTimeLeft < 0) {
                    iTimeLeft = 0;
                    // Running out of time queues message 23 and sets loseLife, costing a life
                    // once confirmed.
                    setMsg(23);
                    loseLife = true;
                }
            }
        }
        fillView(0);
        // While the hero's I_T_H is positive, drawCameraFrame narrows the clip to a 50×50 square
        // around the hero before the map is drawn, so only that part of the map shows.
        if (gRoleState[I_T_H] > 0) {
            drawCameraFrame();
        }
        // The whole map image is drawn shifted by the camera, and the clip keeps it inside the
        // view.
        GameCanvas.graphics.drawImage(GameMap.image, viewX - Cx, viewY - Cy, 0);
        // The hero is hidden while parked on a tapped tile and during the opening scroll.
        if (gRoleState[I_T_F] == 0)
            heroSprite.paint(GameCanvas.graphics, viewX + gRoleState[I_X], viewY + gRoleState[I_Y]);
        // A chaser is drawn when the view is not limited, or when it lies inside the 50×50 square
        // around the hero. Chaser positions are in map pixels, so the camera offset is subtracted
        // for drawing.
        if (hasXman && (gRoleState[I_T_H] <= 0
                || Resources.intersects(gRole2State[I_X], gRole2State[I_Y] - gRole2State[I_H], gRole2State[I_W], gRole2State[I_H], Cx + gRoleState[I_X] - 25, Cy + gRoleState[I_Y] - 25 + gRoleState[I_H], 50, 50))) {
            xmanSprite.paint(GameCanvas.graphics, viewX + gRole2State[I_X] - Cx, viewY + gRole2State[I_Y] - Cy);
        }
        if (hasDog && (gRoleState[I_T_H] <= 0
                || Resources.intersects(gRole3State[I_X], gRole3State[I_Y] - gRole3State[I_H], gRole3State[I_W], gRole3State[I_H], Cx + gRoleState[I_X] - 25, Cy + gRoleState[I_Y] - 25 + gRoleState[I_H], 50, 50))) {
            dogSprite.paint(GameCanvas.graphics, viewX + gRole3State[I_X] - Cx, viewY + gRole3State[I_Y] - Cy);
        }

        setClip(cutX, cutY, cutCx, cutCy);
        drawImageOn((byte)6, cutX, cutY);
        drawImageOn((byte)6, cutX, cutY + cutCy - iHUDCy);
        // Image 14 is shifted by I_STATUS cells, so the clip shows cell 0, 1 or 2.
        drawImageClipped((byte)14, iStatusOffsetX - gRoleState[I_STATUS] * iStatusWidth, iStatusOffsetY, iStatusOffsetX, iStatusOffsetY, iStatusWidth, iStatusHeight);

        setClip(cutX, cutY, cutCx, cutCy);
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString(Game.strLife, lifeLabelX, lifeLabelY, 0);
        Resources.drawNumber(Resources.getImage((byte)15), GameCanvas.graphics, new StringBuffer().append(gByLife).toString(), lifeNumX, lifeNumY, digitW, digitH);
        setClip(cutX, cutY, cutCx, cutCy);
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString(Game.strScrLabel, scorex, scorey, 0);
        Resources.drawNumber(Resources.getImage((byte)15), GameCanvas.graphics, new StringBuffer().append(iScore).toString(), iScoreBoxOffsetX, iScoreBoxOffsetY, Game.digitW, Game.digitH);
        setClip(cutX, cutY, cutCx, cutCy);
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString(Game.strTime, timeLabelX, timeLabelY, 0);
        Resources.drawNumber(Resources.getImage((byte)15), GameCanvas.graphics, new StringBuffer().append(iTimeLeft).toString(), iTimeBoxOffsetX, iTimeBoxOffsetY, Game.digitW, Game.digitH, 2, true);

        // Key 64 queues message 25, which is drawn with the right button too; in the dialog, key
        // 64 then resumes play and confirm ends the run.
        if (GameCanvas.isKeyPressed(64, true))
            setMsg(25);
        // A queued message is drawn once and the state switches to 20, so updateStageMsg handles
        // it from the next frame on.
        if (iShowMsg) { //弹出框
            drawMsgBox();
            GameCanvas.setState((byte)20);
            drawButtons(true, (iMsgID == 25));
        }
        // first portrait flies to the HUD
        if ((!cameraMoving || xFirstPopMan != xCur) && firstFlying)
        {
            // While the camera scrolls, a portrait still at its start xCur is not drawn; once it
            // has moved it keeps being drawn. It moves only while no message is up, by the fixed
            // speed set in startLevel, and is clamped so it stops exactly at home.
            drawImageClipped((byte)7, xFirstPopMan - fDlgIdx * cellW, yFirstPopMan, xFirstPopMan, yFirstPopMan, cellW, cellH);
            if (!iShowMsg) {
                if (xSpeedFirstPopMan > 0) {
                    if (xFirstPopMan > portraitHomeX) {
                        xFirstPopMan = (xFirstPopMan - xSpeedFirstPopMan);
                        if (xFirstPopMan < portraitHomeX)
                            xFirstPopMan = portraitHomeX;
                    }
                } else if (xFirstPopMan < portraitHomeX) {
                    xFirstPopMan = (xFirstPopMan - xSpeedFirstPopMan);
                    if (xFirstPopMan > portraitHomeX)
                        xFirstPopMan = portraitHomeX;
                }
                if (ySpeedFirstPopMan > 0) {
                    if (yFirstPopMan > portraitHomeY) {
                        yFirstPopMan = (yFirstPopMan - ySpeedFirstPopMan);
                        if (yFirstPopMan < portraitHomeY)
                            yFirstPopMan = portraitHomeY;
                    }
                } else if (yFirstPopMan < portraitHomeY) {
                    yFirstPopMan = (yFirstPopMan - ySpeedFirstPopMan);
                    if (yFirstPopMan > portraitHomeY)
                        yFirstPopMan = portraitHomeY;
                }
            }
        }

        // second portrait flies to the HUD
        if ((!cameraMoving || xSecondPopMan != xCur) && secondFlying)
        {
            // The second portrait moves by the first one's speeds. The x branch for a speed of
            // zero or less is the only place that clears firstFlying and secondFlying, when the
            // portrait reaches home.
            drawImageClipped((byte)7, xSecondPopMan - fDlgIdx2 * cellW, ySecondPopMan, xSecondPopMan, ySecondPopMan, cellW, cellH);
            if (!iShowMsg) {
                if (xSpeedFirstPopMan > 0) {
                    if (xSecondPopMan > portraitHomeX) {
                        xSecondPopMan = (xSecondPopMan - xSpeedFirstPopMan);
                        if (xSecondPopMan < portraitHomeX)
                            xSecondPopMan = portraitHomeX;
                    }
                } else if (xSecondPopMan < portraitHomeX) {
                    xSecondPopMan = (xSecondPopMan - xSpeedFirstPopMan);
                    if (xSecondPopMan > portraitHomeX) {
                        xSecondPopMan = portraitHomeX;
                        firstFlying = false;
                        secondFlying = false;
                    }
                }
                if (ySpeedFirstPopMan > 0) {
                    if (ySecondPopMan > portraitHomeY) {
                        ySecondPopMan = (ySecondPopMan - ySpeedFirstPopMan);
                        if (ySecondPopMan < portraitHomeY)
                            ySecondPopMan = portraitHomeY;
                    }
                } else if (ySecondPopMan < portraitHomeY) {
                    ySecondPopMan = (ySecondPopMan - ySpeedFirstPopMan);
                    if (ySecondPopMan > portraitHomeY)
                        ySecondPopMan = portraitHomeY;
                }
            }
        }
    }

    /**
     * Moves the xman one frame; facing I_F picks the axis and sign (0 down, 1 up, 2 right, 3
     * left). While I_ST is 0 it patrols the corners in xmanRoute and watches a strip I_T_H deep on
     * its facing side; spotting the hero starts a chase with I_ST 1500, searches a path from the
     * hero's tile to its own and sets the hero's status icon to 2. While chasing, or walking back
     * with I_ST -100, it follows the search grid tile by tile through xmanStep.
     */
    private static void updateXman() {
        if (hasXman) {
            // Speed is the base plus I_SPFT, which becomes 2 when the hero is spotted sideways and
            // stays until loadLevel resets it: 5 + 2 = 7 px a frame.
            int speed = gRole2State[I_SP] + gRole2State[I_SPFT];
            // Index of the corner this leg heads for. I_D 0, 1, 2 and 3 give xmanRoute indices 4,
            // 6, 8 and 2, with x there and y one after.
            int waypoint = gRole2State[I_D] == 3 ? 2 : (gRole2State[I_D] + 1) * 2 + 2;
            switch (gRole2State[I_F]) {
                case 0:
                    if (gRole2State[I_ST] == 0) {
                        // Facing down, the strip runs from I_T_H to twice I_T_H below the xman's
                        // top, 50 to 100 px for the xman; the hero's rectangle is taken in map
                        // pixels by adding the camera offset.
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole2State[I_X], gRole2State[I_Y] - gRole2State[I_H] + gRole2State[I_T_H], gRole2State[I_W], gRole2State[I_T_H]))) {
                            // 1500 is the chase budget. It drains, by 100 a frame, only while the
                            // hero's I_T_F is set, so 15 such frames end the chase.
                            gRole2State[I_ST] = 1500;
                            gRole2State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole2State[I_SY] = (Cy + gRoleState[I_Y]);
                            st_x = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            st_y = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            nd_x = (gRole2State[I_X] + 2) / GameMap.tileWidth;
                            nd_y = (gRole2State[I_Y] - 2) / GameMap.tileHeight;
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            gRoleState[I_STATUS] = 2;
                        }
                        // Patrol: turn when the next step would carry the bottom edge past the
                        // bottom of the corner's row. Example: corner row 6 with 16-pixel tiles
                        // gives a limit of 96, so the xman turns once y + speed exceeds 112.
                        int limit = xmanRoute[waypoint + 1] * GameMap.tileHeight;
                        if (gRole2State[I_Y] + speed > limit + GameMap.tileHeight) {
                            xmanTurn();
                            xmanSprite.changeAnimation(gRole2State[I_F], true);
                            return;
                        }
                        gRole2State[I_Y] += speed;
                        break;
                    }
                    // While the hero's I_T_F is set the xman stands still and spends 100 of its
                    // budget each frame. At 0 it is snapped to its tile, and a path back to the
                    // patrol start is searched, with I_ST -100 marking the walk back.
                    if ((gRoleState[I_T_F] > 0) && (gRole2State[I_ST] != -100)) {
                        gRole2State[I_ST] -= 100;
                        if (gRole2State[I_ST] <= 0) {
                            gRole2State[I_ST] = -100;
                            st_x = xmanRoute[2];
                            st_y = xmanRoute[3];
                            nd_x = ((gRole2State[I_X] + 2) / GameMap.tileWidth);
                            nd_y = ((gRole2State[I_Y] - 2) / GameMap.tileHeight);
                            // Snapping to the tile's left edge and bottom edge lines the xman up
                            // with the grid that the arrival tests below measure against.
                            gRole2State[I_X] = (nd_x * GameMap.tileWidth);
                            gRole2State[I_Y] = (nd_y * GameMap.tileHeight + GameMap.tileHeight);
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            return;
                        }
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    // Being within two steps of the target tile's bottom edge counts as arrival,
                    // and xmanStep then picks the next tile.
                    if (gRole2State[I_Y] + speed * 2 >= (dt_y + 1) * GameMap.tileHeight) {
                        gRole2State[I_Y] += speed;
                        xmanStep(dt_x, dt_y);
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    gRole2State[I_Y] += speed;
                    break;
                case 1:
                    if (gRole2State[I_ST] == 0) {
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole2State[I_X], gRole2State[I_Y] - gRole2State[I_T_H], gRole2State[I_W], gRole2State[I_T_H]))) {
                            gRole2State[I_ST] = 1500;
                            gRole2State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole2State[I_SY] = (Cy + gRoleState[I_Y]);
                            st_x = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            st_y = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            nd_x = (gRole2State[I_X] + 2) / GameMap.tileWidth;
                            nd_y = (gRole2State[I_Y] - 2) / GameMap.tileHeight;
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = xmanRoute[waypoint + 1] * GameMap.tileHeight;
                        // Facing up, the patrol turns when the top edge would pass the top of the
                        // corner's row, and arrival tests the top edge, two steps ahead, against
                        // the top of row dt_y.
                        if (gRole2State[I_Y] - speed - gRole2State[I_H] < limit) {
                            xmanTurn();
                            xmanSprite.changeAnimation(gRole2State[I_F], true);
                            return;
                        }
                        gRole2State[I_Y] -= speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole2State[I_ST] != -100)) {
                        gRole2State[I_ST] -= 100;
                        if (gRole2State[I_ST] <= 0) {
                            gRole2State[I_ST] = -100;
                            st_x = xmanRoute[2];
                            st_y = xmanRoute[3];
                            nd_x = ((gRole2State[I_X] + 2) / GameMap.tileWidth);
                            nd_y = ((gRole2State[I_Y] - 2) / GameMap.tileHeight);
                            gRole2State[I_X] = (nd_x * GameMap.tileWidth);
                            gRole2State[I_Y] = (nd_y * GameMap.tileHeight + GameMap.tileHeight);
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            return;
                        }
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    if (gRole2State[I_Y] - speed * 2 - gRole2State[I_H] <= dt_y * GameMap.tileHeight) {
                        gRole2State[I_Y] -= speed;
                        xmanStep(dt_x, dt_y);
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    gRole2State[I_Y] -= speed;
                    break;
                case 2:
                    if (gRole2State[I_ST] == 0) {
                        // Facing right, the strip starts at the xman's left edge, is I_T_H wide
                        // and as tall as the xman.
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole2State[I_X], gRole2State[I_Y] - gRole2State[I_H], gRole2State[I_T_H], gRole2State[I_H]))) {
                            gRole2State[I_ST] = 1500;
                            gRole2State[I_SPFT] = 2;
                            gRole2State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole2State[I_SY] = (Cy + gRoleState[I_Y]);
                            // This facing samples 1 px inside the corner rather than 2.
                            st_x = (Cx + gRoleState[I_X] + 1) / GameMap.tileWidth;
                            st_y = (Cy + gRoleState[I_Y] - 1) / GameMap.tileHeight;
                            nd_x = (gRole2State[I_X] + 1) / GameMap.tileWidth;
                            nd_y = (gRole2State[I_Y] - 1) / GameMap.tileHeight;
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = xmanRoute[waypoint] * GameMap.tileWidth;
                        // The patrol turns when the right edge would pass the right side of the
                        // corner's column.
                        if (gRole2State[I_X] + speed + gRole2State[I_W] > limit + GameMap.tileWidth) {
                            xmanTurn();
                            xmanSprite.changeAnimation(gRole2State[I_F], true);
                            return;
                        }
                        gRole2State[I_X] += speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole2State[I_ST] != -100)) {
                        gRole2State[I_ST] -= 100;
                        if (gRole2State[I_ST] <= 0) {
                            gRole2State[I_ST] = -100;
                            st_x = xmanRoute[2];
                            st_y = xmanRoute[3];
                            nd_x = ((gRole2State[I_X] + 2) / GameMap.tileWidth);
                            nd_y = ((gRole2State[I_Y] - 2) / GameMap.tileHeight);
                            gRole2State[I_X] = (nd_x * GameMap.tileWidth);
                            gRole2State[I_Y] = (nd_y * GameMap.tileHeight + GameMap.tileHeight);
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            return;
                        }
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    // Arrival tests the right edge, two steps ahead, against the right side of
                    // column dt_x.
                    if (gRole2State[I_X] + speed * 2 + gRole2State[I_W] >= (dt_x + 1) * GameMap.tileWidth) {
                        gRole2State[I_X] += speed;
                        xmanStep(dt_x, dt_y);
                        xmanSprite.changeAnimation(gRole2State[I_F]);
                        return;
                    }
                    gRole2State[I_X] += speed;
                    break;
                case 3:
                    if (gRole2State[I_ST] == 0) {
                        // Facing left, the strip ends at the xman's right edge and reaches I_T_H
                        // to the left of it.
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole2State[I_X] + gRole2State[I_W] - gRole2State[I_T_H], gRole2State[I_Y] - gRole2State[I_H], gRole2State[I_T_H], gRole2State[I_H]))) {
                            gRole2State[I_ST] = 1500;
                            gRole2State[I_SPFT] = 2;
                            gRole2State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole2State[I_SY] = (Cy + gRoleState[I_Y]);
                            st_x = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            st_y = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            nd_x = (gRole2State[I_X] + 2) / GameMap.tileWidth;
                            nd_y = (gRole2State[I_Y] - 2) / GameMap.tileHeight;
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = xmanRoute[waypoint] * GameMap.tileWidth;
                        // The patrol turns when the left edge would pass the left side of the
                        // corner's column.
                        if (gRole2State[I_X] - speed < limit) {
                            xmanTurn();
                            xmanSprite.changeAnimation(gRole2State[I_F], true);
                            return;
                        }
                        gRole2State[I_X] -= speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole2State[I_ST] != -100)) {
                        gRole2State[I_ST] -= 100;
                        if (gRole2State[I_ST] <= 0) {
                            gRole2State[I_ST] = -100;
                            st_x = xmanRoute[2];
                            st_y = xmanRoute[3];
                            nd_x = ((gRole2State[I_X] + 2) / GameMap.tileWidth);
                            nd_y = ((gRole2State[I_Y] - 2) / GameMap.tileHeight);
                            gRole2State[I_X] = (nd_x * GameMap.tileWidth);
                            gRole2State[I_Y] = (nd_y * GameMap.tileHeight + GameMap.tileHeight);
                            dt_x = nd_x;
                            dt_y = nd_y;
                            findXmanPath(st_x, st_y, nd_x, nd_y);
                            return;
                        }
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    if (gRole2State[I_X] - speed * 2 <= dt_x * GameMap.tileWidth) {
                        gRole2State[I_X] -= speed;
                        xmanStep(dt_x, dt_y);
                        xmanSprite.changeAnimation(gRole2State[I_F], true);
                        return;
                    }
                    gRole2State[I_X] -= speed;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Moves on to the next patrol leg; I_D wraps from 3 back to 0, and xmanPickDir then sets the
     * facing for the new leg.
     */
    private static void xmanTurn() {
        gRole2State[I_D]++;
        gRole2State[I_D] %= 4;
        xmanPickDir();
    }

    /**
     * Corners are (x, y) at xmanRoute 2-3, 4-5, 6-7 and 8-9; corner indexes corner I_D and
     * nextCorner the next one. In the same column the role faces down (0) if the next corner is
     * lower on the map, else up (1); otherwise it faces right (2) or left (3). Example: I_D 3
     * compares corner 8-9 with corner 2-3. A leg that changes both x and y is walked sideways only.
     */
    private static void xmanPickDir() {
        int dir;
        int current = gRole2State[I_D];
        int nextCorner = current == 3 ? 2 : (current + 1) * 2 + 2;
        int corner = current * 2 + 2;
        if (xmanRoute[nextCorner] == xmanRoute[corner]) {
            if (xmanRoute[nextCorner + 1] > xmanRoute[corner + 1])
                dir = 0;
            else
                dir = 1;
        } else if (xmanRoute[nextCorner] > xmanRoute[corner])
            dir = 2;
        else {
            dir = 3;
        }
        gRole2State[I_F] = dir;
    }

    /**
     * Same rules as updateXman for gRole3State along dogRoute. ndSx/ndSy, dogSx/dogSy and
     * dogDx/dogDy are its tiles.
     */
    private static void updateDog() {
        if (hasDog) {
            int speed = gRole3State[I_SP] + gRole3State[I_SPFT];
            // Same leg-to-corner mapping as in updateXman: I_D 1 heads for dogRoute[6] and [7].
            int waypoint = gRole3State[I_D] == 3 ? 2 : (gRole3State[I_D] + 1) * 2 + 2;
            switch (gRole3State[I_F]) {
                case 0:
                    if (gRole3State[I_ST] == 0) {
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole3State[I_X], gRole3State[I_Y] - gRole3State[I_H] + gRole3State[I_T_H], gRole3State[I_W], gRole3State[I_T_H]))) {
                            gRole3State[I_ST] = 1500;
                            gRole3State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole3State[I_SY] = (Cy + gRoleState[I_Y]);
                            ndSx = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            ndSy = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            dogSx = (gRole3State[I_X] + 2) / GameMap.tileWidth;
                            dogSy = (gRole3State[I_Y] - 2) / GameMap.tileHeight;
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = dogRoute[waypoint + 1] * GameMap.tileHeight;
                        if (gRole3State[I_Y] + speed > limit + GameMap.tileHeight) {
                            dogTurn();
                            dogSprite.changeAnimation(gRole3State[I_F], true);
                            return;
                        }
                        gRole3State[I_Y] += speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole3State[I_ST] != -100)) {
                        gRole3State[I_ST] -= 100;
                        if (gRole3State[I_ST] <= 0) {
                            gRole3State[I_ST] = -100;
                            ndSx = dogRoute[2];
                            ndSy = dogRoute[3];
                            dogSx = ((gRole3State[I_X] + 2) / GameMap.tileWidth);
                            dogSy = ((gRole3State[I_Y] - 2) / GameMap.tileHeight);
                            gRole3State[I_X] = (dogSx * GameMap.tileWidth);
                            gRole3State[I_Y] = (dogSy * GameMap.tileHeight + GameMap.tileHeight);
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            return;
                        }
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    if (gRole3State[I_Y] + speed * 2 >= (dogDy + 1) * GameMap.tileHeight) {
                        gRole3State[I_Y] += speed;
                        dogStep(dogDx, dogDy);
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    gRole3State[I_Y] += speed;
                    break;
                case 1:
                    if (gRole3State[I_ST] == 0) {
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole3State[I_X], gRole3State[I_Y] - gRole3State[I_T_H], gRole3State[I_W], gRole3State[I_T_H]))) {
                            gRole3State[I_ST] = 1500;
                            gRole3State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole3State[I_SY] = (Cy + gRoleState[I_Y]);
                            ndSx = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            ndSy = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            dogSx = (gRole3State[I_X] + 2) / GameMap.tileWidth;
                            dogSy = (gRole3State[I_Y] - 2) / GameMap.tileHeight;
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = dogRoute[waypoint + 1] * GameMap.tileHeight;
                        if (gRole3State[I_Y] - speed - gRole3State[I_H] < limit) {
                            dogTurn();
                            dogSprite.changeAnimation(gRole3State[I_F], true);
                            return;
                        }
                        gRole3State[I_Y] -= speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole3State[I_ST] != -100)) {
                        gRole3State[I_ST] -= 100;
                        if (gRole3State[I_ST] <= 0) {
                            gRole3State[I_ST] = -100;
                            ndSx = dogRoute[2];
                            ndSy = dogRoute[3];
                            dogSx = ((gRole3State[I_X] + 2) / GameMap.tileWidth);
                            dogSy = ((gRole3State[I_Y] - 2) / GameMap.tileHeight);
                            gRole3State[I_X] = (dogSx * GameMap.tileWidth);
                            gRole3State[I_Y] = (dogSy * GameMap.tileHeight + GameMap.tileHeight);
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            return;
                        }
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    if (gRole3State[I_Y] - speed * 2 - gRole3State[I_H] <= dogDy * GameMap.tileHeight) {
                        gRole3State[I_Y] -= speed;
                        dogStep(dogDx, dogDy);
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    gRole3State[I_Y] -= speed;
                    break;
                case 2:
                    if (gRole3State[I_ST] == 0) {
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole3State[I_X], gRole3State[I_Y] - gRole3State[I_H], gRole3State[I_T_H], gRole3State[I_H]))) {
                            gRole3State[I_ST] = 1500;
                            // The dog gets the same sideways speed bonus of 2.
                            gRole3State[I_SPFT] = 2;
                            gRole3State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole3State[I_SY] = (Cy + gRoleState[I_Y]);
                            ndSx = (Cx + gRoleState[I_X] + 1) / GameMap.tileWidth;
                            ndSy = (Cy + gRoleState[I_Y] - 1) / GameMap.tileHeight;
                            dogSx = (gRole3State[I_X] + 1) / GameMap.tileWidth;
                            dogSy = (gRole3State[I_Y] - 1) / GameMap.tileHeight;
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = dogRoute[waypoint] * GameMap.tileWidth;
                        if (gRole3State[I_X] + speed + gRole3State[I_W] > limit + GameMap.tileWidth) {
                            dogTurn();
                            dogSprite.changeAnimation(gRole3State[I_F], true);
                            return;
                        }
                        gRole3State[I_X] += speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole3State[I_ST] != -100)) {
                        gRole3State[I_ST] -= 100;
                        if (gRole3State[I_ST] <= 0) {
                            gRole3State[I_ST] = -100;
                            ndSx = dogRoute[2];
                            ndSy = dogRoute[3];
                            dogSx = ((gRole3State[I_X] + 2) / GameMap.tileWidth);
                            dogSy = ((gRole3State[I_Y] - 2) / GameMap.tileHeight);
                            gRole3State[I_X] = (dogSx * GameMap.tileWidth);
                            gRole3State[I_Y] = (dogSy * GameMap.tileHeight + GameMap.tileHeight);
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            return;
                        }
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    if (gRole3State[I_X] + speed * 2 + gRole3State[I_W] >= (dogDx + 1) * GameMap.tileWidth) {
                        gRole3State[I_X] += speed;
                        dogStep(dogDx, dogDy);
                        dogSprite.changeAnimation(gRole3State[I_F]);
                        return;
                    }
                    gRole3State[I_X] += speed;
                    break;
                case 3:
                    if (gRole3State[I_ST] == 0) {
                        if ((gRoleState[I_T_F] == 0) && (Resources.intersects(Cx + gRoleState[I_X], Cy + gRoleState[I_Y] - gRoleState[I_H], gRoleState[I_W], gRoleState[I_H], gRole3State[I_X] + gRole3State[I_W] - gRole3State[I_T_H], gRole3State[I_Y] - gRole3State[I_H], gRole3State[I_T_H], gRole3State[I_H]))) {
                            gRole3State[I_ST] = 1500;
                            gRole3State[I_SPFT] = 2;
                            gRole3State[I_SX] = (Cx + gRoleState[I_X]);
                            gRole3State[I_SY] = (Cy + gRoleState[I_Y]);
                            ndSx = (Cx + gRoleState[I_X] + 2) / GameMap.tileWidth;
                            ndSy = (Cy + gRoleState[I_Y] - 2) / GameMap.tileHeight;
                            dogSx = (gRole3State[I_X] + 2) / GameMap.tileWidth;
                            dogSy = (gRole3State[I_Y] - 2) / GameMap.tileHeight;
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            gRoleState[I_STATUS] = 2;
                        }
                        int limit = dogRoute[waypoint] * GameMap.tileWidth;
                        if (gRole3State[I_X] - speed < limit) {
                            dogTurn();
                            dogSprite.changeAnimation(gRole3State[I_F], true);
                            return;
                        }
                        gRole3State[I_X] -= speed;
                        break;
                    }
                    if ((gRoleState[I_T_F] > 0) && (gRole3State[I_ST] != -100)) {
                        gRole3State[I_ST] -= 100;
                        if (gRole3State[I_ST] <= 0) {
                            gRole3State[I_ST] = -100;
                            ndSx = dogRoute[2];
                            ndSy = dogRoute[3];
                            dogSx = ((gRole3State[I_X] + 2) / GameMap.tileWidth);
                            dogSy = ((gRole3State[I_Y] - 2) / GameMap.tileHeight);
                            gRole3State[I_X] = (dogSx * GameMap.tileWidth);
                            gRole3State[I_Y] = (dogSy * GameMap.tileHeight + GameMap.tileHeight);
                            dogDx = dogSx;
                            dogDy = dogSy;
                            findDogPath(ndSx, ndSy, dogSx, dogSy);
                            return;
                        }
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    if (gRole3State[I_X] - speed * 2 <= dogDx * GameMap.tileWidth) {
                        gRole3State[I_X] -= speed;
                        dogStep(dogDx, dogDy);
                        dogSprite.changeAnimation(gRole3State[I_F], true);
                        return;
                    }
                    gRole3State[I_X] -= speed;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * I_D steps 0, 1, 2, 3, 0; dogPickDir then faces the new leg's next corner.
     */
    private static void dogTurn() {
        gRole3State[I_D]++;
        gRole3State[I_D] %= 4;
        dogPickDir();
    }

    /**
     * The same corner comparison as xmanPickDir, applied to dogRoute and gRole3State.
     */
    private static void dogPickDir() {
        int dir;
        int current = gRole3State[I_D];
        int nextCorner = current == 3 ? 2 : (current + 1) * 2 + 2;
        int corner = current * 2 + 2;
        if (dogRoute[nextCorner] == dogRoute[corner]) {
            if (dogRoute[nextCorner + 1] > dogRoute[corner + 1])
                dir = 0;
            else
                dir = 1;
        } else if (dogRoute[nextCorner] > dogRoute[corner])
            dir = 2;
        else {
            dir = 3;
        }
        gRole3State[I_F] = dir;
    }

    /**
     * Loads the level-select images and lays out the rows. Image 24 is the row label, image 25 a
     * strip of ten digit cells and image 2 the selection box; rows are spaced by image 3's height
     * over iLevelCount - 1 gaps, and the buttons load for drawLevelSelect.
     */
    private static void loadLevelSelect() {
        Resources.loadImage(24);
        Resources.loadImage(25);
        Resources.loadImage(2);
        Resources.loadImage(3);
        loadHud();
        iPopMenuX = GameCanvas.centerX - Resources.getImage((byte)3).getWidth() / 2;
        iPopMenuY = GameCanvas.centerY - Resources.getImage((byte)3).getHeight() / 2 - btnH;
        // As in loadMenu, the centred y is replaced by 0.
        iPopMenuY = 0;
        itemW = Resources.getImage((byte)24).getWidth();
        itemH = Resources.getImage((byte)24).getHeight();
        numW = Resources.getImage((byte)25).getWidth() / 10;
        numH = Resources.getImage((byte)25).getHeight();
        int rowGap = Resources.getImage((byte)3).getHeight() / (Game.iLevelCount - 1);
        titleY = (Game.iPopMenuY + rowGap / 2 - Game.itemH / 2);
        // A row is the label followed by one digit cell, centred together.
        titleX = (GameCanvas.centerX - (itemW + numW) / 2);
        boxW = Resources.getImage((byte)2).getWidth();
        boxH = Resources.getImage((byte)2).getHeight();
        boxY = (Game.iPopMenuY + rowGap / 2 - Game.boxH / 2);
        boxX = (GameCanvas.centerX - boxW / 2);
        // Like yOffMenu, this is the space between boxes; rows step by levelRowGap + boxH.
        levelRowGap = (Game.boxY - Game.iPopMenuY);
    }

    /**
     * Frees what loadLevelSelect loaded, the buttons included.
     */
    private static void unloadLevelSelect() {
        Resources.unloadImage(24);
        Resources.unloadImage(25);
        Resources.unloadImage(2);
        Resources.unloadImage(3);
        unloadHud();
        System.gc();
    }

    /**
     * Level-select screen, state 9: shows one row for each unlocked level (lev), highlights
     * menuLevel, and on confirm starts that level with a fresh score.
     */
    private static void drawLevelSelect() {
        GameCanvas.clearScreen(GameCanvas.graphics, 0);
        int y = titleY;
        // A saved count above the number of levels is capped, so no row points past the last
        // level.
        if (lev > iLevelCount)
            lev = iLevelCount;
        for (int i = 0; i < lev; i++) {
            setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (i == menuLevel) {
                drawImageOn((byte)2, boxX, boxY + i * (levelRowGap + boxH));
            }
            drawImageOn((byte)24, titleX, y);
            // Rows are numbered from 1 while menuLevel counts from 0.
            Resources.drawNumber(Resources.getImage((byte)25), GameCanvas.graphics, new StringBuffer().append(i + 1).toString(), titleX + itemW, y, numW, numH);
            y += levelRowGap + boxH;
        }
        drawButtons(true, true);
        if (GameCanvas.isKeyPressed(2, true)) {
            // Moving wraps over the unlocked rows only.
            menuLevel++;
            menuLevel %= lev;
        }
        if (GameCanvas.isKeyPressed(1, true)) {
            menuLevel--;
            menuLevel = ((menuLevel < 0) ? (lev - 1) : menuLevel);
        }
        if (GameCanvas.isKeyPressed(16, true) || GameCanvas.isKeyPressed(32, true)) {
            unloadLevelSelect();
            iScore = 0;
            levelNo = menuLevel;
            gByLife = 3;
            // Starting here marks every tip as already seen, so no tips appear; a new game from
            // the menu clears them instead.
            for (int i = 0; i < tipShown.length; i++) {
                tipShown[i] = true;
            }
            GameCanvas.setState((byte)1, (byte)4);
        }
        if (GameCanvas.isKeyPressed(64, true)) {
            unloadLevelSelect();
            GameCanvas.setState((byte)6, (byte)4);
        }
    }

    /**
     * Reads the level file named by the bare level number, so level 3 reads /3, and resets the
     * level's play state. The file holds, in order and as signed bytes: the pair count, nine bytes
     * per pair, the hero's start x, y and facing, ten bytes of xman route, ten of dog route and
     * the time limit in seconds. From the second level on, it then shuffles which tiles belong to
     * which pair.
     */
    private static void loadLevel(int iLevel) {
        // The class of a string literal is used only to reach getResourceAsStream; the leading
        // slash makes the name absolute.
        DataInputStream inputStream = new DataInputStream("a".getClass()
                .getResourceAsStream(new StringBuffer("/").append(iLevel).toString()));
        try
        {
            // readByte is signed, so counts and coordinates above 127 would read as negative.
            pairCount = inputStream.readByte();
            pairsFound = 0;
            // pairCount must not exceed iBlockCount, the number of rows in pairs.
            for (int i = 0; i < pairCount; i++) {
                for (int j = 0; j < 9; j++) {
                    pairs[i][j] = inputStream.readByte();
                }
            }
            for (int i = 0; i < 3; i++) {
                heroStart[i] = inputStream.readByte();
            }
            gRoleState[I_X] = heroStart[0] * GameMap.tileWidth + gRoleState[I_SP];
            gRoleState[I_Y] = heroStart[1] * GameMap.tileHeight + gRoleState[I_H];
            // Facing plus 4 is the matching standing animation, 4 to 7.
            gRoleState[I_F] = heroStart[2] + 4;
            heroSprite.setAnimation(gRoleState[I_F], false);
            gRoleState[I_STATUS] = 0;
            for (int i = 0; i < xmanRoute.length; i++) {
                xmanRoute[i] = inputStream.readByte();
            }
            // xmanRoute layout: [0] role present if positive, [1] starting facing, [2],[3] patrol
            // start tile, [4]-[9] three more corners as x, y pairs.
            hasXman = xmanRoute[0] > 0;
            if (hasXman) {
                gRole2State[I_W] = gRoleState[I_W];
                gRole2State[I_H] = gRoleState[I_H];
                // The xman starts on its patrol start tile with y at the tile's bottom edge,
                // matching the tile sampling used elsewhere.
                gRole2State[I_X] = xmanRoute[2] * GameMap.tileWidth;
                gRole2State[I_Y] = xmanRoute[3] * GameMap.tileHeight + GameMap.tileHeight;
                gRole2State[I_SP] = gRoleState[I_SP];
                gRole2State[I_SPFT] = 0;
                gRole2State[I_ST] = 0;
                gRole2State[I_F] = xmanRoute[1];
                // I_T_H is how far ahead a chaser sees: 50 px for the xman, 55 for the dog.
                gRole2State[I_T_H] = 50;
            }
            for (int i = 0; i < dogRoute.length; i++) {
                dogRoute[i] = inputStream.readByte();
            }
            hasDog = dogRoute[0] > 0;
            if (hasDog) {
                gRole3State[I_W] = gRoleState[I_W];
                gRole3State[I_H] = gRoleState[I_H];
                gRole3State[I_X] = dogRoute[2] * GameMap.tileWidth;
                gRole3State[I_Y] = dogRoute[3] * GameMap.tileHeight + GameMap.tileHeight;
                gRole3State[I_SP] = gRoleState[I_SP];
                gRole3State[I_SPFT] = 0;
                gRole3State[I_ST] = 0;
                gRole3State[I_F] = dogRoute[1];
                gRole3State[I_T_H] = 55;
            }
            // Time limit in seconds; updateGame takes one off every 10 frames.
            iTimeLeft = inputStream.readByte();
            iTimeStep = 0;
            // Flags left from an earlier attempt are reset, so a restarted level begins with no
            // pending win, no life loss and no flying portrait.
            m_Successful = false;
            loseLife = false;
            firstFlying = false;
            secondFlying = false;
            selectedPair = -1;
            inputStream.close();
        } catch (Exception _ex) {
            System.out.println("read level is err");
        }
        // from level 2 on, shuffle the portrait positions between the pairs
        int[] is = new int[pairCount];
        // Level 0 keeps the file's layout, which moveHero's level-0 rule is written against.
        if (iLevel > 0) {
            int index;
            // The clamp keeps index below pairCount even if random returns its upper bound.
            if ((index = Resources.random(0, pairCount)) >= pairCount) {
                index = pairCount - 1;
            }
            // The shuffle order is a rotation of 0 to pairCount - 1, up or down from a random
            // start: with 4 pairs starting at 1, ascending gives 1, 2, 3, 0 and descending gives
            // 1, 0, 3, 2.
            if (Resources.random(0, 100) > 50) {
                for (int i = 0; i < pairCount; i++) {
                    is[i] = index++;
                    index %= pairCount;
                }
            } else {
                for (int i = 0; i < pairCount; i++) {
                    is[i] = index--;
                    if (index < 0) {
                        index = pairCount - 1;
                    }
                }
            }
            for (int i = 0; i < pairCount; i++) {
                // A coin flip picks one of pair i's tile positions to swap with the other position
                // of pair is[i]. When is[i] is i, the pair just exchanges its own two tiles. Slots
                // 3 and 7, the uncovered flags, stay with their pair.
                if (Resources.random(0, 100) > 50) {
                    int tmp0 = pairs[i][1];
                    int tmp1 = pairs[i][2];
                    pairs[i][1] = pairs[is[i]][5];
                    pairs[i][2] = pairs[is[i]][6];
                    pairs[is[i]][5] = tmp0;
                    pairs[is[i]][6] = tmp1;
                } else {
                    int tmp0 = pairs[i][5];
                    int tmp1 = pairs[i][6];
                    pairs[i][5] = pairs[is[i]][1];
                    pairs[i][6] = pairs[is[i]][2];
                    pairs[is[i]][1] = tmp0;
                    pairs[is[i]][2] = tmp1;
                }
            }
        }
    }

    /**
     * Draws the ranking once, on entering state 12: a title, then each of the rankCount scores
     * with its name, one line apart. It loads and frees its images around the drawing.
     */
    private static void drawRank() {
        loadHud();
        loadDigits();
        Resources.loadImage(1);
        Resources.loadImage(3);
        GameCanvas.clearScreen(GameCanvas.graphics, 0);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawImageOn((byte)1, 0, 0);
        drawImageOn((byte)3, iPopMenuX, iPopMenuY);
        String strName = "\u6392\u884c\u699c";
        int namelen = GameCanvas.font.stringWidth(strName);
        int nameY = iPopMenuY;
        int nameX = GameCanvas.centerX - namelen / 2;
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString(strName, nameX, nameY, 0);
        // The score column sits after the width of playerName, so every row shares one score x
        // even when stored names differ in width.
        int scoreLen = GameCanvas.font.stringWidth(playerName);
        int scoreY = nameY + GameCanvas.font.getHeight();
        int digitsW = digitW * 6;
        int scoreX = GameCanvas.centerX - scoreLen / 2 - digitsW / 2 - 10;
        for (int i = 0; i < iScores.length; i++) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Empty slots are filled with playerName in the table itself, not only on screen.
            if (strNames[i] == null) {
                strNames[i] = playerName;
            }
            GameCanvas.graphics.drawString(strNames[i], scoreX, scoreY, 0);
            Resources.drawNumber(Resources.getImage((byte)15), GameCanvas.graphics, new StringBuffer().append(iScores[i]).toString(), scoreX + scoreLen + 10, scoreY, digitW, digitH);
            scoreY += GameCanvas.font.getHeight();
        }
        drawButtons(false, true);
        Resources.unloadImage(1);
        Resources.unloadImage(3);
        unloadHud();
        unloadDigits();
    }

    /**
     * Draws the help screen once, on entering state 10: popup, title and the first page of
     * messages[28] inside a 4-pixel margin. m_HelpPageMore records whether a second page exists,
     * for updateHelpScreen.
     */
    private static void drawHelp() {
        loadHud();
        loadDigits();
        Resources.loadImage(1);
        Resources.loadImage(3);
        GameCanvas.clearScreen(GameCanvas.graphics, 0);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawImageOn((byte)1, 0, 0);
        drawImageOn((byte)3, iPopMenuX, iPopMenuY);
        String strHelp = "\u5e2e\u52a9\u8bf4\u660e";
        int helplen = GameCanvas.font.stringWidth(strHelp);
        int titleY = iPopMenuY;
        int titleX = GameCanvas.centerX - helplen / 2;
        GameCanvas.graphics.setColor(Game.textColor);
        GameCanvas.graphics.drawString(strHelp, titleX, titleY, 0);
        helpY = titleY + GameCanvas.font.getHeight();
        helpH = (Resources.getImage((byte)3).getHeight() - GameCanvas.font.getHeight() - 4);
        helpW = (Resources.getImage((byte)3).getWidth() - 8);
        helpX = iPopMenuX + 4;
        m_Offset = 0;
        drawHelpText();
        if (m_Continue) {
            m_HelpPageMore = 0;
        } else {
            m_HelpPageMore = 1;
            drawPageNum(1);
        }
        drawButtons(false, true);
        // Image 3 stays loaded because page changes redraw it; updateHelpScreen frees it through
        // unloadPopupBox.
        Resources.unloadImage(1);
        unloadHud();
        unloadDigits();
    }

    private static void unloadPopupBox() {
        Resources.unloadImage(3);
    }

    /**
     * Inserts score into the descending table before the first lower entry, shifting the rest down
     * and dropping the last; a tie goes after the equal scores. Example: [900, 500, 300, 0, 0]
     * with 500 becomes [900, 500, 500, 300, 0] with highScoreRank 2. A score that beats no entry
     * leaves the table unchanged and clears newHighScore.
     */
    private static void insertScore(int score) {
        for (int i = 0; i < iScores.length; i++)
            if (iScores[i] < score) {
                for (int j = iScores.length - 1; j > i; j--) {
                    strNames[j] = strNames[(j - 1)];
                    iScores[j] = iScores[(j - 1)];
                }
                strNames[i] = playerName;
                iScores[i] = score;
                newHighScore = true;
                highScoreRank = i;
                return;
            }
        newHighScore = false;
    }

    /**
     * Limits drawing to a 50-pixel square centred horizontally on the hero. It is cut at the top
     * and at the bottom of the view: if the square would reach 10 px below the view, its height
     * shrinks to 40.
     */
    private static void drawCameraFrame()
    {
        int clipY = gRoleState[I_Y] - 25 + gRoleState[I_H];
        int clipX = gRoleState[I_X] + gRoleState[I_W] / 2 - 25;
        int clipH = 50;
        if (clipY < viewY) {
            clipY = viewY;
        }
        if (clipY + 50 > viewY + viewHeight) {
            clipH = (viewY + viewHeight - clipY);
        }
        GameCanvas.graphics.setClip(clipX, clipY, 50, clipH);
    }

    /**
     * Applies at most one direction key a frame, checked in the order 8, 4, 1, 2, which set
     * facings 2, 3, 1 and 0. A parked hero leaves its tile through moveHero instead. Otherwise the
     * hero turns and, if canMove allows, either the camera scrolls or the hero moves on screen by
     * its speed. With no key down, the hero switches to the standing animation of its facing.
     */
    private static void readInput()
    {
        // No input is taken while the camera scrolls.
        if (cameraMoving)
            return;
        int speed = gRoleState[I_SP] + gRoleState[I_SPFT];
        if (GameCanvas.isKeyDown(8)) {
            if (gRoleState[I_T_F] > 0) {
                moveHero((byte) 2);
                return;
            }
            // The animation restarts only when the facing changes, so holding a key keeps it
            // running.
            if (gRoleState[I_F] != 2) {
                gRoleState[I_F] = 2;
                heroSprite.changeAnimation(2, true);
            }
            if (canMove((byte) 2)) {
                // canMove has just set scrollMap; when it is true the hero keeps its screen
                // position and the map slides under it.
                if (scrollMap)
                    Cx += speed;
                else
                    gRoleState[I_X] += speed;
            }
        } else if (GameCanvas.isKeyDown(4)) {
            if (gRoleState[I_T_F] > 0) {
                moveHero((byte) 3);
                return;
            }
            if (gRoleState[I_F] != 3) {
                gRoleState[I_F] = 3;
                heroSprite.changeAnimation(3, true);
            }
            if (canMove((byte) 3)) {
                if (scrollMap)
                    Cx -= speed;
                else
                    gRoleState[I_X] -= speed;
            }
        } else if (GameCanvas.isKeyDown(1)) {
            if (gRoleState[I_T_F] > 0) {
                moveHero((byte) 1);
                return;
            }
            if (gRoleState[I_F] != 1) {
                gRoleState[I_F] = 1;
                heroSprite.changeAnimation(1, true);
            }
            if (canMove((byte) 1)) {
                if (scrollMap)
                    Cy -= speed;
                else
                    gRoleState[I_Y] -= speed;
            }
        } else if (GameCanvas.isKeyDown(2)) {
            if (gRoleState[I_T_F] > 0) {
                moveHero((byte) 0);
                return;
            }
            if (gRoleState[I_F] != 0) {
                gRoleState[I_F] = 0;
                heroSprite.changeAnimation(0, true);
            }
            if (canMove((byte) 0)) {
                if (scrollMap)
                    Cy += speed;
                else
                    gRoleState[I_Y] += speed;
            }
        } else {
            // no key: switch to the standing animation of the current direction
            switch (gRoleState[I_F]) {
                case 0:
                case 4:
                    gRoleState[I_F] = 4;
                    heroSprite.setAnimation(4, false);
                    break;
                case 1:
                case 5:
                    gRoleState[I_F] = 5;
                    heroSprite.setAnimation(5, false);
                    break;
                case 2:
                case 6:
                    gRoleState[I_F] = 6;
                    heroSprite.setAnimation(6, false);
                    break;
                case 3:
                case 7:
                    gRoleState[I_F] = 7;
                    heroSprite.setAnimation(7, false);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Checks whether the hero can move speed pixels in direction: both corners of its leading edge
     * must be free on the map, and the hero must stay inside the view. On success it also sets
     * scrollMap, which makes the camera move instead of the hero once the hero is past the middle
     * of the view in that direction and the map has room.
     */
    private static boolean canMove(byte direction)
    {
        int speed = gRoleState[I_SP] + gRoleState[I_SPFT];
        switch (direction)
        {
            case 0:
                // Down: the points just inside the bottom-left and bottom-right corners after the
                // step.
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + 1, gRoleState[I_Y] + speed - 1))
                    return false;
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + gRoleState[I_W], gRoleState[I_Y] + speed - 1))
                    return false;
                if (gRoleState[I_Y] + speed > viewHeight) {
                    return false;
                }
                // Example: view 168 tall, hero bottom at 100 (past 84), and Cy + 168 + 5 still
                // within the map height: the camera scrolls down and the hero stays at 100.
                scrollMap = (Cy + viewHeight + speed <= GameMap.mapHeight && gRoleState[I_Y] > viewHeight / 2);
                return true;
            case 1:
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + 1, gRoleState[I_Y] - speed - gRoleState[I_H]))
                    return false;
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + gRoleState[I_W], gRoleState[I_Y] - speed - gRoleState[I_H]))
                    return false;
                if (gRoleState[I_Y] - speed - gRoleState[I_H] < 0) {
                    return false;
                }
                // Up scrolls while the camera is not at the top and the hero is above the middle.
                scrollMap = (Cy > 0 && gRoleState[I_Y] < viewHeight / 2);
                return true;
            case 2:
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + speed + gRoleState[I_W], gRoleState[I_Y] - 1))
                    return false;
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] + speed + gRoleState[I_W], gRoleState[I_Y] - gRoleState[I_H]))
                    return false;
                if (gRoleState[I_X] + speed + gRoleState[I_W] > viewWidth) {
                    return false;
                }
                scrollMap = (Cx + viewWidth + speed <= GameMap.mapWidth && gRoleState[I_X] > viewWidth / 2);
                return true;
            case 3:
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] - speed, gRoleState[I_Y] - 1))
                    return false;
                if (GameMap.isBlocked(Cx, Cy, gRoleState[I_X] - speed, gRoleState[I_Y] - gRoleState[I_H]))
                    return false;
                if (gRoleState[I_X] - speed < 0) {
                    return false;
                }
                scrollMap = (Cx > 0 && gRoleState[I_X] < viewWidth / 2);
                return true;
        }
        // Any other direction value is refused.
        return false;
    }

    private static void drawImageOn(byte imgID, int xOffset, int yOffset) {
        drawImage(imgID, GameCanvas.graphics, xOffset, yOffset, false, 0, 0, 0, 0);
    }

    private static void drawImageClipped(byte imgID, int xOffset, int yOffset, int clipXOff, int clipYOff, int clipW, int clipH) {
        drawImage(imgID, GameCanvas.graphics, xOffset, yOffset, true, clipXOff, clipYOff, clipW, clipH);
    }

    /**
     * When bAdjust is set, the clip is replaced first; otherwise the image is drawn through
     * whatever clip is current.
     */
    private static void drawImage(byte imgID, Graphics g, int xOffset, int yOffset, boolean bAdjust, int adjustX, int adjustY, int adjustW, int adjustH) {
        if (bAdjust) {
            g.setClip(adjustX, adjustY, adjustW, adjustH);
        }
        Resources.drawImage(imgID, g, xOffset, yOffset);
    }

    /**
     * Draws the notice shown before the messages are sent. how_many starts at 4 and drops by one
     * for each flag already set among byISMSArr[0], [1] and [2], counting only up to the first
     * unset one: flags 1, 0, 1 give 3.
     */
    private static void drawSmsText()
    {
        GameCanvas.clearScreen(GameCanvas.graphics, 0);
        int how_many = 4;
        if (byISMSArr[0] > 0) {
            how_many--;
            if (byISMSArr[1] > 0) {
                how_many--;
                if (byISMSArr[2] > 0) {
                    how_many--;
                }
            }
        }
        String strInfo = new StringBuffer("\u7cfb\u7edf\u5c06").append(how_many)
                .append("\u6b21\u53d1\u9001\u6587\u5b57\u77ed\u4fe1\uff0c\u8bf7\u8fde\u7eed\u786e\u5b9a\u540e\u5373\u53ef\u5f00\u59cb\u7cbe\u5f69\u6e38\u620f\uff01\u8981\u6709\u8010\u5fc3\u54e6\uff01")
                .toString();
        int strLen = strInfo.length();
        int x = 20;
        // Every character advances by the first character's width plus 2 px, and x moves before
        // each character is drawn, so the first one lands at 20 + step.
        int step = GameCanvas.font.charWidth(strInfo.charAt(0)) + 2;
        int y = 10;
        GameCanvas.graphics.setColor(16777215);
        for (int i = 0; i < strLen; i++) {
            x += step;
            // Wraps to x 5 on the next line when x reaches 22 px short of the right edge.
            if (x >= GameCanvas.screenWidth - 22) {
                x = 5;
                y += GameCanvas.font.getHeight();
            }
            GameCanvas.graphics.drawChar(strInfo.charAt(i), x, y, 0);
        }
        System.gc();
    }

    /**
     * Forces the notice onto the screen with serviceRepaints, then runs the sends on this thread.
     * The flags set so far stay set, so a retry skips the sends that succeeded, and saveData runs
     * on both paths. Success leads to the menu and failure back to the title.
     */
    private static void waitSms()
    {
        canvas.repaint();
        canvas.serviceRepaints(); // paint the notice before sending

        if (checkSmsDone()) {
            GameCanvas.resetKeys();
            Resources.saveData();
            GameCanvas.setState((byte)6, (byte)4);
            return;
        }
        Resources.saveData();
        GameCanvas.setState((byte)5, (byte)4);
    }

    /**
     * Sends messages 1 to 3 in order, skipping any already flagged, and returns false at the first
     * failed send. Each success sets its flag before the next send. Message 4 is sent whenever the
     * first three are flagged, and its success sets all four flags, after which the title goes
     * straight to the menu.
     */
    private static boolean checkSmsDone() {
        if (byISMSArr[0] > 0) {
        } else if (GameCanvas.sms.send(1, true)) {
        } else {
            return false;
        }
        byISMSArr[0] = 1;
        if (byISMSArr[1] > 0) {
        } else if (GameCanvas.sms.send(2, true)) {
        } else {
            return false;
        }
        byISMSArr[1] = 1;
        if (byISMSArr[2] > 0) {
        } else if (GameCanvas.sms.send(3, true)) {
        } else {
            return false;
        }
        byISMSArr[2] = 1;
        if (GameCanvas.sms.send(4, true)) {
            byISMSArr[0] = 1;
            byISMSArr[1] = 1;
            byISMSArr[2] = 1;
            byISMSArr[3] = 1;
            return true;
        }

        return false;
    }

    /**
     * Settings only needs the button image.
     */
    private static void loadSettings() {
        loadHud();
    }

    private static void unloadBtnsAndGc()
    {
        unloadHud();
        System.gc();
    }

    /**
     * Settings screen, state 11: musicToggle is the value shown and edited. Key 32 applies it to
     * musicEnabled, and key 64 discards the edit by copying musicEnabled back.
     */
    private static void drawSettings()
    {
        GameCanvas.clearScreen(GameCanvas.graphics, 0); //刷新屏幕
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", GameCanvas.centerX - 30, 10, 0);
        GameCanvas.graphics.drawString(new StringBuffer("\u97f3\u4e50     ").append((musicToggle ? "\u5f00" : "\u5173")).toString(), GameCanvas.centerX - 30, GameCanvas.centerY - GameCanvas.font.getHeight() / 2, 0);
        drawButtons(true, true);
        if (GameCanvas.isKeyPressed(64, true)) {
            musicToggle = musicEnabled;
            unloadBtnsAndGc();
            GameCanvas.setState((byte)6, (byte)4);
        }
        // Applying on builds the player if needed and starts it; applying off stops, closes and
        // drops the player, so the next time it is turned on startMusic builds a new one.
        if (GameCanvas.isKeyPressed(32, true)) {
            musicEnabled = musicToggle;
            if (musicEnabled) {
                startMusic();
                playMusic();
            } else if (musicPlayer != null) {
                try {
                    musicPlayer.stop();
                    musicPlayer.close();
                } catch (Exception e) {
                }
                musicPlayer = null;
                System.gc();
            }
            unloadBtnsAndGc();
            GameCanvas.setState((byte)6, (byte)4);
        }
        // Keys 4 and 8 flip the value shown.
        if ((GameCanvas.isKeyDown(4)) || (GameCanvas.isKeyDown(8))) {
            GameCanvas.resetKeys();
            musicToggle = (!musicToggle);
        }
        canvas.repaint();
    }

    /**
     * Builds the player only once. A loop count of -1 repeats without end.
     */
    private static void startMusic() {
        try {
            if (musicPlayer == null) {
                InputStream inputStream = "a".getClass().getResourceAsStream("/sound.mid");
                musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
                // realize must complete before prefetch in the MMAPI player life cycle; the empty
                // loops wait until getState reports each stage.
                musicPlayer.realize();
                while (musicPlayer.getState() != Player.REALIZED) {
                }
                musicPlayer.prefetch();
                while (musicPlayer.getState() != Player.PREFETCHED) {
                }
                musicPlayer.setLoopCount(-1);
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("loadMusic::Exception Error");
        }
    }

    /**
     * Starts the player that startMusic built; a player that is already started is stopped first.
     */
    private static void playMusic() {
        try {
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("playMusic()::Failed to start player!");
        }
    }

    /**
     * Built by startMusic and set back to null when music is turned off in settings.
     */
    public static Player musicPlayer = null;
    /**
     * The applied music setting; musicToggle is the value on the settings screen until it is
     * applied.
     */
    public static boolean musicEnabled = false;
    public static boolean musicToggle = false;
    /**
     * One flag per message sent: [0] to [2] for messages 1 to 3, and [3] set once all four are
     * done, which the title checks.
     */
    public static byte[] byISMSArr = new byte[4];
    public static int iPopMenuX = 0;
    public static int iPopMenuY = 0;
    /**
     * Number of menu rows and of label cells in image 4; loadMenu divides by iMenuCount - 1, so it
     * must be at least 2.
     */
    public static int iMenuCount = 6;
    public static int slotW = 0;
    public static int slotH = 0;
    public static int boxW = 0;
    public static int boxH = 0;
    public static int yOffMenu = 0;
    public static int boxX = 0;
    public static int boxY = 0;
    public static int xMenuOffIcon = 0;
    public static int yMenuOffIcon = 0;
    public static int xOffMenuSel = 0;
    public static int yOffMenuSel = 0;
    public static int iMenuSel = 0;
    /**
     * cutX to cutCy form the full drawing rectangle, set to the whole screen by startLevel.
     */
    public static int cutX = 0;
    public static int cutY = 0;
    public static int cutCx = 0;
    public static int cutCy = 0;
    public static int iHUDCy = 0;
    /**
     * Tips already shown in this game; updateGame uses slots 0 and 7.
     */
    public static boolean[] tipShown = new boolean[8];
    /**
     * Copy of the map tiles for the path searches, indexed [row][column]; value 1 blocks.
     */
    public static byte[][] tileMap = null;
    public static boolean cameraMoving = false;
    /**
     * Pixels the camera moves per frame while scrolling.
     */
    public static int cameraStep = 5;
    /**
     * Camera steps left on each axis; the sign gives the direction.
     */
    public static int m_ScrollX = 0;
    public static int m_ScrollY = 0;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int halfViewW = 0;
    public static int halfViewH = 0;
    /**
     * Camera offset in map pixels: the map pixel shown at the view's top-left.
     */
    public static int Cx = 0;
    public static int Cy = 0;
    /**
     * Set by canMove; true makes the move it allowed scroll the camera instead of moving the hero.
     */
    public static boolean scrollMap = false;
    public static Sprite heroSprite = null;
    /**
     * Length of each role state array; the I_ indices below run from 0 to 15.
     */
    public static int roleStateSize = 16;
    // indices into the role state arrays
    public static byte I_X = 0;
    /**
     * A role's y is its bottom edge, with the top at I_Y - I_H. The hero's I_X and I_Y are
     * relative to the camera, while the chasers' are map pixels.
     */
    public static byte I_Y = 1;
    public static byte I_SP = 2; //速度
    /**
     * 0 down, 1 up, 2 right, 3 left; the hero also uses 4 to 7 for standing still in those
     * directions.
     */
    public static byte I_F = 3; //跑动的方向
    public static byte I_W = 4;
    public static byte I_H = 5;
    /**
     * Extra speed added to I_SP; a chaser gets 2 when it spots the hero sideways.
     */
    public static byte I_SPFT = 6;
    /**
     * For the hero, a positive value means the limited 50×50 view; for a chaser, the depth of the
     * strip it watches.
     */
    public static byte I_T_H = 7;
    /**
     * Hero only: 1 while parked on a tapped tile or during the opening scroll. Chasers cannot spot
     * the hero while it is set, and a running chase drains its budget meanwhile.
     */
    public static byte I_T_F = 8;
    /**
     * I_T_X and I_T_Y hold the tile the hero is parked on.
     */
    public static byte I_T_X = 9;
    public static byte I_T_Y = 10;
    /**
     * Chaser state: 0 patrol, positive a chase budget starting at 1500, -100 the walk back to the
     * patrol start.
     */
    public static byte I_ST = 11;
    /**
     * Chaser patrol leg, 0 to 3.
     */
    public static byte I_D = 12;
    /**
     * Where the hero stood, in map pixels, when a chaser spotted it.
     */
    public static byte I_SX = 13;
    public static byte I_SY = 14;
    /**
     * Hero status icon cell: 0 after leaving a tile, 1 after a tap, 2 once a chase starts.
     */
    public static byte I_STATUS = 15;
    public static int[] gRoleState = new int[roleStateSize];
    public static Sprite xmanSprite = null;
    public static Sprite dogSprite = null;
    public static boolean hasXman = false;
    public static boolean hasDog = false;
    public static boolean iFirstEnter = false;
    /**
     * Hero start tile x, y and facing from the level file.
     */
    public static byte[] heroStart = new byte[3];
    public static byte[] xmanRoute = new byte[10];
    public static int[] gRole2State = new int[roleStateSize];
    /**
     * The dog's route, with the same layout as xmanRoute.
     */
    public static byte[] dogRoute = new byte[10];
    public static int[] gRole3State = new int[roleStateSize];
    public static int leftBtnX = 0;
    public static int leftBtnY = 0;
    public static int rightBtnX = 0;
    public static int rightBtnY = 0;
    public static int btnHalfW = 0;
    public static int btnH = 0;
    /**
     * 65280 is 0x00FF00 as an RGB value.
     */
    public static int textColor = 65280;
    public static int iStatusOffsetX = 0;
    public static int iStatusOffsetY = 0;
    public static int iStatusWidth = 0;
    public static int iStatusHeight = 0;
    /**
     * Lives left; set to 3 for each new run.
     */
    public static int gByLife = 0;
    public static int lifeLabelX = 0;
    public static int lifeLabelY = 0;
    public static String strLife = "\u751f\u547dX";
    public static int lifeNumX = 0;
    public static int lifeNumY = 0;
    /**
     * Label sizes are measured when the class initialises, so GameCanvas.font must exist before
     * Game is first used.
     */
    public static int lifeLabelW = GameCanvas.font.stringWidth(strLife);
    public static int lifeLabelH = GameCanvas.font.getHeight();
    public static int digitW = 0;
    public static int digitH = 0;
    public static int iScore = 0;
    public static int scorex = 0;
    public static int scorey = 0;
    public static String strScrLabel = "\u5206\u6570\uff1a";
    public static int scoreLabelW = GameCanvas.font.stringWidth(strScrLabel);
    public static int scoreLabelH = GameCanvas.font.getHeight();
    public static int iScoreBoxOffsetX = 0;
    public static int iScoreBoxOffsetY = 0;
    /**
     * Seconds left; loadLevel replaces it from the level file.
     */
    public static int iTimeLeft = 30;
    /**
     * Set by capture or time-out; the next confirmed dialog then costs a life.
     */
    public static boolean loseLife = false;
    /**
     * Frame milliseconds counted toward the next second.
     */
    public static int iTimeStep = 0;
    /**
     * Bonus points still to move into iScore: 100 for each second left.
     */
    public static int iBonusTime = 0;
    public static int timeLabelX = 0;
    public static int timeLabelY = 0;
    public static String strTime = "\u65f6\u95f4\uff1a";
    public static int timeLabelW = GameCanvas.font.stringWidth(strTime);
    public static int timeLabelH = GameCanvas.font.getHeight();
    public static int iTimeBoxOffsetX = 0;
    public static int iTimeBoxOffsetY = 0;
    /**
     * Where flying portraits stop, centred in the top bar.
     */
    public static int portraitHomeX = 0;
    public static int portraitHomeY = 0;
    public static int xFirstPopMan = 0;
    public static int yFirstPopMan = 0;
    public static int xSecondPopMan = 0;
    public static int ySecondPopMan = 0;
    /**
     * Per-frame portrait speed, a third of the start-to-home distance; the second portrait uses it
     * too.
     */
    public static int xSpeedFirstPopMan = 0;
    public static int ySpeedFirstPopMan = 0;
    /**
     * Portrait cells shown by the first and second flying portraits.
     */
    public static int fDlgIdx = 0;
    public static int fDlgIdx2 = 0;
    public static boolean firstFlying = false;
    public static boolean secondFlying = false;
    public static int msgW = 0;
    public static int msgH = 0;
    public static int msgX = 0;
    public static int msgY = 0;
    /**
     * Number of portrait cells in image 7 and of rows in pairs.
     */
    public static int iBlockCount = 7;
    /**
     * Top-left of the portrait inside the message box, 3 px in from its corner.
     */
    public static int xCur = 0;
    public static int yCur = 0;
    public static int cellW = 0;
    public static int cellH = 0;
    /**
     * Index into messages of the current or last message; iShowMsg stays true from setMsg until
     * the message is dismissed.
     */
    public static int iMsgID = 0;
    public static boolean iShowMsg = false;
    /**
     * True once the last page of the current text has been drawn; m_Offset is where the next page
     * starts.
     */
    public static boolean m_Continue = false;
    public static int m_Offset = 0;
    /**
     * Index of the first pair message; pair offsets are added to it.
     */
    public static int pairMsgBase = 8;
    /**
     * Pair with one tile uncovered, or -1 when none is.
     */
    public static int selectedPair = -1;
    public static int pairCount = 0;
    public static int pairsFound = 0;
    public static boolean m_Successful = false;
    public static int levelNo = 0;
    /**
     * Number of unlocked levels shown on the level-select screen.
     */
    public static int lev = 1;
    /**
     * Selected level-select row, counted from 0.
     */
    public static int menuLevel = 0;
    public static int pendingMsgID = 0;
    public static int msgPair = 0;
    /**
     * Per pair: [1],[2] first tile x, y; [3] first tile uncovered; [4] message offset for a
     * reveal; [5],[6] second tile x, y; [7] second tile uncovered; [8] message offset on
     * completion. Offsets are added to pairMsgBase. There are at most iBlockCount pairs.
     */
    public static int[][] pairs = new int[iBlockCount][9];
    /**
     * Index 0 is the exit prompt and 28 the help text; indices from pairMsgBase on are reached
     * through pair offsets.
     */
    public static String[] messages = {"\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f",
            "\u8fdb\u5165\u5e10\u7bf7\u53ef\u9082\u9005\u7f8e\u5973\uff0c\u627e\u52302\u5f20\u76f8\u540c\u7684\u7f8e\u5973\u5934\u50cf\u53ef\u5c06\u5176\u6d88\u9664\u3002",
            "\u9ed1\u8272\u5e10\u7bf7\u4e0d\u53ef\u8fdb\u5165\u3002",
            "\u7ecf\u8fc7\u6c34\u9762\u4f1a\u4f7f\u4f60\u884c\u52a8\u901f\u5ea6\u53d8\u6162\u3002",
            "\u7a7f\u4e0a\u65f1\u51b0\u978b\u4f1a\u52a0\u5feb\u4f60\u7684\u884c\u52a8\u901f\u5ea6\u3002",
            "\u6234\u4e0a\u5934\u7f69\u4f1a\u770b\u4e0d\u6e05\u5468\u56f4\u7684\u73af\u5883\u3002",
            "\u70b9\u4e0a\u8721\u70db\u53ef\u4ee5\u6062\u590d\u89c6\u529b\u3002",
            "\u5c0f\u5fc3\u7ba1\u7406\u5458\uff0c\u8fdb\u5165\u5e10\u7bf7\u53ef\u4f7f\u5979\u5931\u53bb\u76ee\u6807\u3002",
            "\u4f60\u597d\uff01\u5e05\u54e5\uff01", "\u8fd8\u662f\u88ab\u4f60\u627e\u5230\u4e86\uff01",
            "\u8ba8\u538c\uff01\u6b63\u5728\u6362\u8863\u670d\u5462\uff01",
            "\u3002\u3002\u3002\u3002\u4f60\u662f\u6545\u610f\u7684\u5427\uff01",
            "\u51fa\u53bb\uff01\uff01\u5341\u5b57\u8ffd\u9b42\u68d2\uff01\uff01",
            "\u6ca1\u60f3\u5230\u6211\u98ce\u534e\u7edd\u4ee3\u7684\u77f3\u69b4\u59d0\u7adf\u843d\u5165\u4f60\u7684\u624b\u91cc\uff0c\u771f\u662f\u3002\u3002\u3002\u592a\u523a\u6fc0\u4e86\uff01",
            "\u62dc\u6258\uff01\u60f3\u8ffd\u6211\u53bb\u9ad8\u4e3d\u6574\u4e2a\u5bb9\u5148\uff01",
            "\u8fd8\u6709\u5b8c\u6ca1\u5b8c\u4e86\uff01\u6392~\u5c71~\u5012~\u6d77\uff01",
            "\u8fd9\u5c0f\u4f19\u5b50\u957f\u5f97\uff0c\u628a\u8138\u6321\u4e0a\u8ddf\u4e2a\u6f14\u5458\u4f3c\u7684\u3002\u3002\u3002",
            "\u4f60\u53eb\u4ec0\u4e48\u6765\u7740\uff0c\u4f60\u522b\u8bf4\u554a\uff0c\u4f60\u8bf4\u7b97\u9a82\u8857 \uff01",
            "\u770b\u4ec0\u4e48\u770b\uff01\u6ca1\u89c1\u8fc7\u8fd9\u4e48\u5e05\u7684\u8001\u5927\u554a\uff1f",
            "\u4f60\u52d2\u7d22\u6211\uff01",
            "\u957f\u591c\u6f2b\u6f2b\u65e0\u5fc3\u7761\u7720\uff0c\u6211\u4ee5\u4e3a\u53ea\u6709\u6211\u7761\u4e0d\u7740\u89c9\uff0c\u539f\u6765\u4f60\u4e5f\u7761\u4e0d\u7740\u554a\uff01",
            "\u4ee5\u524d\u966a\u6211\u770b\u6708\u4eae\u7684\u65f6\u5019\u53eb\u4eba\u5bb6\u5c0f\u751c\u751c\uff0c\u73b0\u5728\u65b0\u4eba\u80dc\u65e7\u4eba\u4e86\uff0c\u53eb\u4eba\u5bb6\u725b\u592b\u4eba\uff01",
            "\u4f60\u88ab\u6349\u5230\u4e86\uff01", "\u771f\u53ef\u60dc\uff0c\u65f6\u95f4\u5230\u4e86\u3002",
            "\u606d\u559c\uff01\u606d\u559c\uff01\u4f60\u8d62\u4e86\uff01",
            "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f",
            "\u606d\u559c\u4f60\u7684\u5206\u6570\u8fdb\u5165\u4e86\u6392\u884c\uff01",
            "\u771f\u53ef\u60dc\uff0c\u4f60\u7684\u5206\u6570\u6ca1\u80fd\u8fdb\u5165\u6392\u884c\u699c\u3002",
            "\u9700\u8981\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u627e\u51fa\u6240\u6709\u76f8\u540c\u7684\u7f8e\u5973\u5934\u50cf\u6d88\u9664\uff0c\u5bfc\u822a\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u548c\u6570\u5b57\u952e\u76842\u30018\u30014\u30016\u63a7\u5236\u5149\u6807\u7684\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\uff0c\u53f3\u8f6f\u952e\u4e3a\u6682\u505c\u6e38\u620f\u3002",
            "\u4f60\u5df2\u7ecf\u65e0\u8def\u53ef\u8d70\u4e86\uff01"};
    /**
     * Xman search tiles: st_x, st_y is the search start where the walk ends (the hero's tile, or
     * the patrol start on the way back); nd_x, nd_y is the xman's own tile, the search target;
     * dt_x, dt_y is the tile it is walking to now.
     */
    private static int st_x = 0;
    private static int st_y = 9;
    private static int nd_x = 0;
    private static int nd_y = 0;
    private static int dt_x = 0;
    private static int dt_y = 0;
    /**
     * The dog's counterparts: ndSx, ndSy the search start, dogSx, dogSy the dog's tile, dogDx,
     * dogDy the tile it is walking to.
     */
    private static int ndSx = 0;
    private static int ndSy = 9;
    private static int dogSx = 0;
    private static int dogSy = 0;
    private static int dogDx = 0;
    private static int dogDy = 0;
    /**
     * Grid size in tiles for the searches, replaced from GameMap in startLevel.
     */
    public static int iMapCx = 20;
    public static int iMapCy = 20;
    /**
     * Open-tile counts; a search stops when its count is 0.
     */
    private static int iOpenNum = 0;
    private static int iVisitedNum = 0;
    private static int iOpenNum2 = 0;
    private static int iVisitedNum2 = 0;
    private static boolean[][] byVisited;
    private static boolean[][] byVisited2;
    /**
     * Per tile, indexed [row][column][5]: [0] is 1 while open, [1] the path cost from the start,
     * [2] the distance estimate to the target, [3] their sum, [4] the side the parent lies on (0
     * none, 1 above, 2 below, 3 left, 4 right). The grid is kept after the search for xmanStep to
     * follow.
     */
    private static int[][][] iOpenList;
    /**
     * The dog's grid, with the same layout.
     */
    private static int[][][] iOpenList2;
    public static int blinkTick = 0;
    /**
     * Frames the title prompt stays visible in each blink cycle.
     */
    public static int blinkPeriod = 3;
    public static int promptX = 0;
    public static int promptY = 0;
    public static int titleX = 0;
    public static int titleY = 0;
    public static int itemW = 0;
    public static int itemH = 0;
    /**
     * Seven levels: maps /map0.map to /map6.map and level files /0 to /6.
     */
    public static int iLevelCount = 7;
    public static int numW = 0;
    public static int numH = 0;
    public static int levelRowGap = 0;
    /**
     * Ranking size; iScores is kept highest first.
     */
    public static int rankCount = 5;
    public static int[] iScores = new int[rankCount];
    public static String[] strNames = new String[rankCount];
    /**
     * Name given to new ranking entries and to empty rows that drawRank draws.
     */
    public static String playerName = "user";
    public static int helpX = 0;
    public static int helpY = 0;
    public static int helpW = 0;
    public static int helpH = 0;
    /**
     * 1 when the help text needs a second page.
     */
    public static int m_HelpPageMore = 0;
    /**
     * Set by insertScore; picks message 26 over 27.
     */
    public static boolean newHighScore = false;
    public static int highScoreRank = 0;
    public static GameCanvas canvas = null;
    /**
     * Frame length in milliseconds, which is also the time each play frame adds to the clock.
     */
    public static long frameDelay = 100L;

    /**
     * The canvas is kept in a static field because every handler is static.
     */
    public Game(GameCanvas gc) {
        canvas = gc;
    }

    /**
     * The game loop: one handleState call per frame, padded with sleep up to frameDelay. A frame
     * that takes 30 ms sleeps 70 ms; one that takes 100 ms or more is followed at once by the
     * next, so the game slows down instead of skipping frames. State 3 ends the loop and then the
     * MIDlet.
     */
    public final void run() {
        while (GameCanvas.getState(false) != 3) {
            long loopStartTime = System.currentTimeMillis();
            handleState(GameCanvas.getState(false));
            long loopElapsed = System.currentTimeMillis() - loopStartTime;
            if (loopElapsed < frameDelay) {
                try {
                    synchronized (this) {
                        Thread.sleep(frameDelay - loopElapsed);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }
        appMIDlet.instance.notifyDestroyed();
    }

}
