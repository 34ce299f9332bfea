/*
 * Simulates and draws the player figure as a state machine over animation rows of sprite group 1.
 * Each update clamps health, switches to the death state 16 at zero health, applies the halving
 * rise and dive displacement, lets advanceState consume one-shot request flags and step the frame,
 * adds that frame's offset to the position, then clamps the position to the scroller's level and
 * screen limits, falling back to state 1. Request flags are set from outside and cleared at the
 * end of every update, so only requests made before an update count. The resulting position and
 * frame size go to GameMidlet.playerBounds.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter {
    /**
     * Position in level coordinates; render puts it on screen at bgLeft.y + posY, and posX falls
     * back to 5 whenever an animation starts or ends.
     */
    public int posX;
    public int posY;
    /**
     * Set to posY at every clamp to the level limits.
     */
    public int baseY;
    public int jumpHeight;
    public int altitude;
    /**
     * Pending displacement that halves on each update before moving the figure; rise takes
     * precedence over dive.
     */
    public int riseTimer;
    public int diveTimer;
    /**
     * Animation row in sprite group 1; 16 is the death state and 1 is the state most finished
     * animations return to.
     */
    public int state;
    public int lastState;
    public int frame;
    public int kills;
    public int bonus;
    public int health;
    public int defense;
    public int segment;
    public int power;
    private boolean frozen;
    public boolean hurt;
    public boolean visible;
    /**
     * One-shot requests read by advanceState and cleared by clearRequests at the end of each
     * update.
     */
    public boolean jumpRequested;
    public boolean slideRequested;
    public boolean rollRequested;
    public boolean pickPending;
    public boolean resetRequested;
    private SpriteLoader animation;
    private GameScreen input;

    public PlayerCharacter(int x, int y, int type, boolean enabled, GameScreen screen) {
        this.input = screen;
        this.posX = 0;
        this.posY = 0;
        this.baseY = 0;
        this.kills = 0;
        this.bonus = 0;
        this.power = 0;
        this.jumpHeight = GameMidlet.jumpHeight;
        this.altitude = 0;
        this.frozen = false;
        this.state = 0;
        this.lastState = 0;
        this.jumpRequested = false;
        this.slideRequested = false;
        this.rollRequested = false;
        this.pickPending = false;
        this.resetRequested = false;
        this.segment = 0;
        this.visible = true;
        this.hurt = false;
        this.defense = GameMidlet.defense;
        this.health = GameMidlet.maxHealth;
        this.animation = new SpriteLoader('\0');
    }

    public final void update(LevelScroller scroller) {
        if(!this.frozen) {
            // Health is kept between 0 and maxHealth before the death check.
            if(this.health < 0) {
                this.health = 0;
            } else if(this.health > GameMidlet.maxHealth) {
                this.health = GameMidlet.maxHealth;
            }

            // The state test keeps the death animation from restarting at frame 0 on every later
            // update.
            if(this.health <= 0 && this.state != 16) {
                this.state = 16;
                this.frame = 0;
                this.clearRequests();
            }

            // Cancelling both timers here means these states never carry over a bounce or dive
            // from an earlier state.
            if(this.state == 0 || this.state == 16 || this.state == 15 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8 || this.state == 9 || this.state == 10) {
                this.riseTimer = 0;
                this.diveTimer = 0;
            }

            // The timer is halved before use: 100 moves the figure 50, 25, 12, 6, 3 and 1 pixels
            // over six updates, 97 in all, then reaches 0. Negative values halve toward 0 without
            // moving.
            if(this.riseTimer != 0) {
                this.riseTimer /= 2;
                if(this.riseTimer > 0) {
                    this.rise(this.riseTimer);
                }
            } else if(this.diveTimer != 0) {
                this.diveTimer /= 2;
                if(this.diveTimer > 0) {
                    this.fall(this.diveTimer);
                }
            }

            this.advanceState();
            // Offsets come from the frame advanceState just chose, so that frame's built-in
            // movement applies on the same update.
            Bounds offset = SpriteLoader.frameBounds(1, (byte)this.state, (short)this.frame);
            this.posX += offset.x;
            this.posY += offset.y;
            // Clears flags advanceState left untouched, such as pickPending in states that do not
            // read it, so no request carries into the next update.
            this.clearRequests();
            // Above bgLeft.y the figure is pinned there and put back in state 1 with its upward
            // motion cancelled.
            if(this.posY < scroller.bgLeft.y) {
                this.posY = scroller.bgLeft.y;
                this.baseY = this.posY;
                this.riseTimer = 0;
                this.frame = 0;
                this.posX = 5;
                this.state = 1;
            }

            if(GameMidlet.gameLevel >= 3) {
                // posY + bgLeft.y is the on-screen y, and from level 3 the figure stays below a
                // 25-pixel top band: with bgLeft.y -100 and posY 120, screen y 20 becomes 26
                // through posY 126.
                if(this.posY + scroller.bgLeft.y <= 25) {
                    this.posY = -scroller.bgLeft.y + 26;
                    this.baseY = this.posY;
                    this.riseTimer = 0;
                }

                if(GameMidlet.gameLevel == 4) {
                    // top is the level y shown at the screen's top edge, and the frame's bottom is
                    // kept one pixel inside the 320-pixel view: with bgLeft.y -160 and a 40-pixel
                    // frame, any posY above 440 becomes 439.
                    int top = -1 * scroller.bgLeft.y;
                    if(this.posY + SpriteLoader.groups[1][this.state].frames[this.frame].height > top + 320) {
                        this.posY = top + 320 - SpriteLoader.groups[1][this.state].frames[this.frame].height - 1;
                        this.baseY = this.posY;
                        this.diveTimer = 0;
                        this.frame = 0;
                        this.posX = 5;
                        this.state = 1;
                    }
                }
            }

            if(this.posY < 0) {
                this.posY = 0;
                this.baseY = this.posY;
                this.riseTimer = 0;
                this.frame = 0;
                this.posX = 5;
                this.state = 1;
            } else if(this.state != 0 && this.state != 16 && this.posY > scroller.bgLeft.height - SpriteLoader.groups[1][this.state].frames[this.frame].height) {
                this.posY = scroller.bgLeft.height - SpriteLoader.groups[1][this.state].frames[this.frame].height;
                this.baseY = this.posY;
                if(GameMidlet.gameLevel <= 2) {
                    this.hurt = true;
                }

                this.altitude = 0;
                this.diveTimer = 0;
                System.out.println("i_smoothDisplacementDown..." + this.diveTimer);
                if(GameMidlet.gameLevel <= 2) {
                    this.riseTimer = 100;
                    this.health -= 15;
                }

                if(this.health < 0) {
                    this.health = 0;
                }

                this.frame = 0;
                this.posX = 5;
                this.state = 1;
            }

            // For state 16, which the previous check skips, posY is held at the level height.
            if(this.state != 0 && this.posY > scroller.bgLeft.height) {
                this.posY = scroller.bgLeft.height;
                this.posX = 5;
            }
        }

        // Runs even when frozen, using the current frame's size.
        GameMidlet.playerBounds.set(this.posX, this.posY, SpriteLoader.groups[1][this.state].frames[this.frame].width, SpriteLoader.groups[1][this.state].frames[this.frame].height);
    }

    public final void rise(int amount) {
        this.posY -= amount;
    }

    public final void fall(int amount) {
        this.posY += amount;
    }

    public final void render(Graphics g, LevelScroller scroller) {
        if(this.visible) {
            g.setClip(0, 0, 240, 320);
            // Screen y is bgLeft.y + posY, so the figure scrolls vertically with the level.
            SpriteLoader.drawFrame(1, g, (byte)this.state, (byte)this.frame, (short)this.posX, (short)(scroller.bgLeft.y + this.posY));
        }

    }

    /**
     * Applies pending requests in the order reset, slide, roll, jump, so a later one overrides:
     * slide and roll together leave state 2. Slide and roll keep the current frame, and the switch
     * below ends the animation if that frame is past the new state's frame count.
     */
    private void advanceState() {
        if(this.resetRequested) {
            this.frame = 0;
            this.posX = 5;
            this.resetRequested = false;
        }

        if(this.slideRequested) {
            this.posX = 5;
            this.state = 3;
            this.slideRequested = false;
        }

        if(this.rollRequested) {
            this.posX = 5;
            this.state = 2;
            this.rollRequested = false;
        }

        // A jump restarts the frame; when it fires, any pick request is not handled and is cleared
        // at the end of update.
        if(this.jumpRequested) {
            this.frame = 0;
            this.posX = 5;
            this.state = 2;
            this.jumpRequested = false;
        } else {
            // For a roll in 0 to 99, 65 values give state 11 and 35 give state 12: 11 for 0-9,
            // 15-29, 35-59 and 75-89, 12 for the rest.
            if(this.state == 1 || this.state == 15) {
                if(this.jumpRequested) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 2;
                    this.jumpRequested = false;
                }

                if(this.pickPending) {
                    this.frame = 0;
                    this.posX = 5;
                    // picks one of two follow-up states at random
                    int roll;
                    if((roll = GameMidlet.randomBelow(100)) < 10) {
                        this.state = 11;
                    } else if(roll >= 15) {
                        if(roll < 20) {
                            this.state = 11;
                        } else if(roll < 30) {
                            this.state = 11;
                        } else if(roll >= 35) {
                            if(roll < 45) {
                                this.state = 11;
                            } else if(roll < 60) {
                                this.state = 11;
                            } else if(roll >= 75 && roll < 90) {
                                this.state = 11;
                            } else {
                                this.state = 12;
                            }
                        } else {
                            this.state = 12;
                        }
                    } else {
                        this.state = 12;
                    }

                    this.pickPending = false;
                }
            } else if(this.state == 5) {
                if(this.pickPending) {
                    this.frame = 0;
                    this.posX = 5;
                    int roll;
                    if((roll = GameMidlet.randomBelow(100)) < 10) {
                        this.state = 6;
                    } else if(roll >= 15) {
                        if(roll < 20) {
                            this.state = 6;
                        } else if(roll < 30) {
                            this.state = 6;
                        } else if(roll >= 35) {
                            if(roll < 45) {
                                this.state = 6;
                            } else if(roll < 60) {
                                this.state = 6;
                            } else if(roll >= 75 && roll < 90) {
                                this.state = 6;
                            } else {
                                this.state = 7;
                            }
                        } else {
                            this.state = 7;
                        }
                    } else {
                        this.state = 7;
                    }

                    this.pickPending = false;
                }
            } else if(this.state == 8 && this.pickPending) {
                this.frame = 0;
                this.posX = 5;
                int roll;
                if((roll = GameMidlet.randomBelow(100)) < 10) {
                    this.state = 9;
                } else if(roll >= 15) {
                    if(roll < 20) {
                        this.state = 9;
                    } else if(roll < 30) {
                        this.state = 9;
                    } else if(roll >= 35) {
                        if(roll < 45) {
                            this.state = 9;
                        } else if(roll < 60) {
                            this.state = 9;
                        } else if(roll >= 75 && roll < 90) {
                            this.state = 9;
                        } else {
                            this.state = 10;
                        }
                    } else {
                        this.state = 10;
                    }
                } else {
                    this.state = 10;
                }

                this.pickPending = false;
            }
        }

        switch(this.state) {
            // State 0 plays once and hands over to state 1.
            case 0:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            case 1:
            case 2:
            case 3:
                ++this.frame;
                // While fire is held in state 2 or 3 the frame cycles from 1 to frameCount - 2 and
                // never reaches the last frame: with 6 frames it shows 1, 2, 3, 4, 1 and so on.
                // Releasing lets it finish and return to state 1.
                if(this.input.fireHeld && this.state == 2) {
                    if(this.frame >= SpriteLoader.groups[1][this.state].frameCount - 1) {
                        this.frame = 1;
                    }

                    if(this.posX > 5) {
                        this.posX = 5;
                    }
                } else if(this.input.fireHeld && this.state == 3) {
                    if(this.frame >= SpriteLoader.groups[1][this.state].frameCount - 1) {
                        this.frame = 1;
                    }

                    if(this.posX > 5) {
                        this.posX = 5;
                    }
                } else if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            // States 4, 5 and 8 loop their animation without leaving it; 5 and 8 change only
            // through a pick request.
            case 4:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                }
                break;
            case 5:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                }
                break;
            // States 6, 7, 9, 10, 11 and 12 play once and return to state 1 when their frames run
            // out.
            case 6:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            case 7:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            case 8:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                }
                break;
            case 9:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            case 10:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            case 11:
            case 12:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            // States 13 and 14 drain power by 20 per frame down to 0, so 50 becomes 30, 10, then
            // 0, and posX is held within 1 to 5.
            case 13:
            case 14:
                ++this.frame;
                if(this.posX > 5 || this.posX <= 0) {
                    this.posX = 5;
                }

                this.power -= 20;
                if(this.power < 0) {
                    this.power = 0;
                }

                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            // State 15 holds posX the same way but uses no power.
            case 15:
                ++this.frame;
                if(this.posX > 5 || this.posX <= 0) {
                    this.posX = 5;
                }

                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                    this.posX = 5;
                    this.state = 1;
                }
                break;
            // Death loops its animation and has no exit here.
            case 16:
                ++this.frame;
                if(this.frame >= SpriteLoader.groups[1][this.state].frameCount) {
                    this.frame = 0;
                }
        }

    }

    /**
     * Up to level 2 the ground sheet is loaded, with one animation file for level 0 and another
     * for levels 1 and 2; higher levels use the flying sheet. Both loads target group index 1, the
     * group update and render read frames from.
     */
    public final void loadAssets() {
        if(GameMidlet.gameLevel <= 2) {
            SpriteLoader.loadImage(1, "/Images/Hanuman_Animations/hanuman_sprite.png");
            if(GameMidlet.gameLevel == 0) {
                this.animation.loadLevel(1, "/Images/Hanuman_Animations/hanuma_bat.ani");
            } else if(GameMidlet.gameLevel == 1 || GameMidlet.gameLevel == 2) {
                this.animation.loadLevel(1, "/Images/Hanuman_Animations/hanuma_gadha.ani");
            }
        } else {
            SpriteLoader.loadImage(1, "/Images/Hanuman_Animations/hanuman_fly_sprite.png");
            this.animation.loadLevel(1, "/Images/Hanuman_Animations/hanuma_fly.ani");
        }

    }

    /**
     * Called after every update and on entering death, so requests never outlive one update.
     */
    public final void clearRequests() {
        this.jumpRequested = false;
        this.slideRequested = false;
        this.rollRequested = false;
        this.pickPending = false;
        this.resetRequested = false;
    }
}
