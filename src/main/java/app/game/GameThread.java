/*
 * Drives the game as one endless loop that wakes about every 100 ms, advances timers kept on the
 * shared MemoryCanvas, reads its key flags for the current screen and then repaints. Screens never
 * switch directly: a handler sets targetScreen and sets transitionState to 3, and advanceState
 * walks the transition down through 2 (load images, switch screenState) and 1 before per-screen
 * logic runs again. All game state lives in canvas fields, which this thread reads and writes
 * directly. addScore lets other code raise a canvas counter and force an immediate redraw.
 */
package app.game;

import javax.microedition.lcdui.Display;

public class GameThread extends Thread {
    private MemoryCanvas canvas = null;
    private GameMidlet midlet = null;
    private Display display = null;
    static int maxTicks = 10;
    /**
     * Counts game-screen ticks between decrements of timeLeft.
     */
    int stepCounter = 0;
    /**
     * Ticks waited while a pair selection is pending before it is resolved.
     */
    int blinkCounter = 0;
    int spareCounter = 0;
    /**
     * Ticks the mirrored flag stays set on the menu screen before it is cleared.
     */
    int flagTimer = 0;

    public GameThread(Display display, MemoryCanvas canvas, GameMidlet midlet) {
        this.display = display;
        this.canvas = canvas;
        this.midlet = midlet;
    }

    /**
     * Sleeps the given milliseconds and ignores interruption, so the loop keeps its pace.
     */
    protected void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    /**
     * Never returns; each pass is one tick, so tick counts below turn into time at about 100 ms
     * each plus drawing time.
     */
    public void run() {
        while (true) {
            // blinkTick wraps to 0 after 99999, keeping it within 0..99999.
            canvas.blinkTick++;
            if (canvas.blinkTick > 99999) {
                canvas.blinkTick = 0;
            }
            pause(100L);
            // A running screen transition takes precedence over per-screen logic
            if (canvas.transitionState != 0) {
                advanceState();
            } else if (canvas.screenState == -2) {
                canvas.introStep++;
                if (canvas.introStep > 25) {
                    canvas.introStep = 0;
                    canvas.screenState = -1;
                    canvas.resetCounters();
                }
            } else if (canvas.screenState == -1) {
                canvas.introStep++;
                if (canvas.introStep > 15) {
                    canvas.introStep = 0;
                    canvas.screenState = 0;
                    canvas.resetCounters();
                }
            } else if (canvas.screenState == 0) {
                canvas.introStep++;
                if (canvas.introStep > 15) {
                    // Screen 0 does not switch by itself; it starts a transition to the menu (3),
                    // and that transition takes precedence on the following ticks.
                    canvas.targetScreen = 3;
                    canvas.transitionState = 3;
                    canvas.resetCounters();
                }
            } else if (canvas.screenState == 3) {
                // On the menu, mirrored is cleared on the first tick that sees it set, since
                // flagTimer reaches 1 at once.
                if (canvas.mirrored) {
                    flagTimer++;
                    if (flagTimer >= 1) {
                        flagTimer = 0;
                        canvas.mirrored = false;
                    }
                }
                if (canvas.softKeyLeft == 1 && canvas.transitionState == 0) {
                    // Entry 0 starts a fresh game at difficulty 0, level 0.
                    if (canvas.menuIndex == 0) {
                        canvas.targetScreen = 4;
                        canvas.transitionState = 3;
                        canvas.difficulty = 0;
                        canvas.levelIndex = 0;
                        canvas.startLevel();
                    } else if (canvas.menuIndex == 1) {
                        canvas.targetScreen = 6;
                        canvas.transitionState = 3;
                        canvas.savedLevel = canvas.levelIndex;
                        canvas.savedDifficulty = canvas.difficulty;
                    } else if (canvas.menuIndex == 2) {
                        // Entry 2 seeds the settings choice from the current soundOn, so screen 5
                        // opens on the live value.
                        canvas.highlightLeft = canvas.soundOn;
                        canvas.targetScreen = 5;
                        canvas.transitionState = 3;
                    } else if (canvas.menuIndex == 3) {
                        // Entries 3 and 4 fill wrapped text from introText or helpText and reset
                        // the paging fields before screens 7 and 8 show it.
                        canvas.targetScreen = 7;
                        canvas.transitionState = 3;
                        canvas.clearTextLines();
                        canvas.setMessage(canvas.introText);
                        canvas.wrapText(80, 70);
                        canvas.pageIndex = 0;
                        canvas.textPos = 0;
                        canvas.textOffset = 0;
                    } else if (canvas.menuIndex == 4) {
                        canvas.targetScreen = 8;
                        canvas.transitionState = 3;
                        canvas.clearTextLines();
                        canvas.setMessage(canvas.helpText);
                        canvas.wrapText(80, 70);
                        canvas.pageIndex = 0;
                        canvas.textPos = 0;
                        canvas.textOffset = 0;
                    } else if (canvas.menuIndex == 5) {
                        // Entry 5 targets screen 100, which advanceState turns into midlet.quit().
                        canvas.targetScreen = 100;
                        canvas.transitionState = 3;
                    }
                } else if (canvas.softKeyRight == 1 && canvas.resumeAllowed) {
                    canvas.targetScreen = 4;
                    canvas.transitionState = 3;
                }
            } else if (canvas.screenState == 4) {
                // Play, including the option to leave for the menu, runs only while no end flag is
                // set.
                if (!canvas.levelWon && !canvas.levelLost && !canvas.gameWon) {
                    if (canvas.softKeyLeft == 1 && canvas.transitionState == 0) {
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                        canvas.resumeAllowed = true;
                        canvas.softKeyLeft = 0;
                        canvas.resetCounters();
                    }
                    // Game timer: stepCounter climbs from 0 to 7 over seven ticks, and on the
                    // eighth it resets and takes one from timeLeft, so timeLeft drops about every
                    // 0.8 s; reaching 0 loses the level, plays the time-up sound if enabled and
                    // zeroes bonus.
                    if (stepCounter < 7) {
                        stepCounter++;
                    } else if (stepCounter >= 6) {
                        stepCounter = 0;
                        canvas.timeLeft--;
                        if (canvas.timeLeft <= 0) {
                            canvas.levelLost = true;
                            if (canvas.soundOn) {
                                SoundManager.playTimeUpSound();
                            }
                            canvas.bonus = 0;
                        }
                    }
                }
                if (canvas.levelLost) {
                    // After a loss, the left soft key or 5 goes back to the menu.
                    if ((canvas.softKeyLeft == 1 || canvas.keyFive == 1) && canvas.transitionState == 0) {
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                        canvas.softKeyLeft = 0;
                        canvas.resetCounters();
                    }
                    if (canvas.pendingStop < 10) {
                        canvas.pendingStop++;
                    }
                    if (canvas.pendingStop >= 300) {
                        canvas.pendingStop = 0;
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                    }
                }
                if (canvas.levelWon && !canvas.levelLost && !canvas.gameWon) {
                    // After a level win, the left soft key or 5 raises levelIndex and starts the
                    // next level on this same screen, with no transition.
                    if ((canvas.softKeyLeft == 1 || canvas.keyFive == 1) && canvas.transitionState == 0) {
                        canvas.levelWon = false;
                        canvas.levelIndex++;
                        canvas.startLevel();
                        canvas.softKeyLeft = 0;
                        canvas.resetCounters();
                    }
                    if (canvas.pendingStop < 10) {
                        canvas.pendingStop++;
                    }
                    if (canvas.pendingStop >= 300) {
                        canvas.pendingStop = 0;
                    }
                }
                if (canvas.gameWon) {
                    // After the whole game is won, the left soft key or 5 goes back to the menu,
                    // and advanceState then resets progress.
                    if ((canvas.softKeyLeft == 1 || canvas.keyFive == 1) && canvas.transitionState == 0) {
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                        canvas.softKeyLeft = 0;
                        canvas.resetCounters();
                    }
                    if (canvas.pendingExit < 10) {
                        canvas.pendingExit++;
                    }
                    if (canvas.pendingExit >= 300) {
                        canvas.pendingExit = 0;
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                    }
                }
                // A pending pair is resolved on its second tick: once blinkCounter reaches 2,
                // matched selections of two or three are marked, and the selection is cleared
                // whether or not it matched.
                if (!canvas.levelWon && !canvas.levelLost && !canvas.gameWon && canvas.pairPending) {
                    blinkCounter++;
                    if (blinkCounter >= 2) {
                        if (canvas.pairMatched && canvas.selectCount == 2) {
                            canvas.markPairsTwo();
                        } else if (canvas.pairMatched && canvas.selectCount == 3) {
                            canvas.markPairsThree();
                        }
                        canvas.pairPending = false;
                        canvas.clearSelection();
                        blinkCounter = 0;
                    }
                }
                if (!canvas.levelWon && !canvas.gameWon && !canvas.levelLost) {
                    // checkWin is called only while no end flag is set, so a level that has ended
                    // is not evaluated again.
                    canvas.checkWin();
                }
            } else if (canvas.screenState == 5) {
                // Settings: the left soft key or 5 commits highlightLeft to soundOn, and the right
                // soft key leaves soundOn unchanged; both return to the menu.
                if (canvas.softKeyLeft != 1 && canvas.keyFive != 1) {
                    if (canvas.softKeyRight == 1) {
                        canvas.targetScreen = 3;
                        canvas.transitionState = 3;
                    }
                } else {
                    canvas.soundOn = canvas.highlightLeft;
                    canvas.targetScreen = 3;
                    canvas.transitionState = 3;
                }
            } else if (canvas.screenState == 6) {
                // Continue: the left soft key restores the level and difficulty saved when menu
                // entry 1 was chosen and starts that level; the right soft key cancels.
                if (canvas.softKeyLeft == 1) {
                    canvas.levelIndex = canvas.savedLevel;
                    canvas.difficulty = canvas.savedDifficulty;
                    canvas.targetScreen = 4;
                    canvas.transitionState = 3;
                    canvas.startLevel();
                } else if (canvas.softKeyRight == 1) {
                    canvas.targetScreen = 3;
                    canvas.transitionState = 3;
                }
            } else if (canvas.screenState != 7 && canvas.screenState != 8) {
                if (canvas.screenState == 41) {
                }
            } else if (canvas.softKeyLeft == 1 || canvas.softKeyRight == 1) {
                canvas.targetScreen = 3;
                canvas.transitionState = 3;
            }
            // serviceRepaints blocks until the paint completes, so each tick draws the state it
            // just computed before resetCounters runs.
            canvas.repaint();
            canvas.serviceRepaints();
            canvas.resetCounters();
        }
    }

    /**
     * Adds val to canvas.pauseFrames and redraws at once, then sleeps 10 ms, so the caller waits
     * through that pause.
     */
    public void addScore(int val) {
        canvas.pauseFrames += val;
        canvas.repaint();
        canvas.serviceRepaints();
        pause(10L);
    }

    // Steps 3 and 1 animate out and in; step 2 loads the target screen
    public void advanceState() {
        // Phase 3 advances transitionStep once per tick; the step runs 1 to 9, and on 9 it resets
        // and drops to phase 2, so this phase lasts 9 ticks.
        if (canvas.transitionState == 3) {
            canvas.transitionStep++;
            if (canvas.transitionStep > 8) {
                canvas.transitionStep = 0;
                canvas.transitionState--;
            }
            canvas.resetCounters();
        } else if (canvas.transitionState == 2) {
            // Leaving the game screen clears its end flags; after a full win it also resets
            // difficulty, level and savedLevel to 0, so the next game starts from the beginning.
            if (canvas.screenState == 4) {
                if (canvas.levelLost) {
                    canvas.levelLost = false;
                    canvas.levelWon = false;
                    canvas.gameWon = false;
                } else if (canvas.gameWon) {
                    canvas.levelWon = false;
                    canvas.gameWon = false;
                    canvas.difficulty = 0;
                    canvas.levelIndex = 0;
                    canvas.savedLevel = 0;
                }
            }
            // Loads the image set for the target; screens 7 and 8 share loadLevelImages, and 100
            // quits the MIDlet instead.
            if (canvas.targetScreen == 3) {
                canvas.loadMenuImages();
            } else if (canvas.targetScreen == 4) {
                canvas.loadGameImages();
            } else if (canvas.targetScreen == 5) {
                canvas.loadSettingImages();
            } else if (canvas.targetScreen == 6) {
                canvas.loadOptionImages();
            } else if (canvas.targetScreen != 7 && canvas.targetScreen != 8) {
                if (canvas.targetScreen == 100) {
                    canvas.midlet.quit();
                }
            } else {
                canvas.loadLevelImages();
            }
            // Phase 2 takes one tick held for 500 ms, and only then does screenState take the
            // target; targetScreen is parked at -5, which no branch here matches.
            pause(500L);
            canvas.screenState = canvas.targetScreen;
            canvas.targetScreen = -5;
            canvas.transitionState--;
            canvas.resetCounters();
        } else if (canvas.transitionState == 1) {
            // Phase 1 lasts 17 ticks, because the step must reach 17 to exceed 16; then
            // transitionState reaches 0 and screen logic resumes.
            canvas.transitionStep++;
            if (canvas.transitionStep > 16) {
                canvas.transitionStep = 0;
                canvas.transitionState--;
            }
            canvas.resetCounters();
        }
    }
}
