import javax.microedition.lcdui.Graphics;

/**
 * Sprite row is state + type*4, so each type owns four rows in group 3. State 0 approaches, states
 * 1 and 2 are one-shot animations that return to 0, and state 3 ends by deactivating.
 */
public final class Runner
{

    public int speed;
    public int type;
    public int posX;
    public int posY;
    private int knockX;
    private int slideX;
    private int knockY;
    private int slideY;
    public int state;
    public int frame;
    public int damage;
    public int health;
    public boolean hit;
    private boolean wasHit;
    public boolean active;
    public boolean finished;
    private int resetX;

    public Runner()
    {
        speed = 2;
        type = 0;
        posX = 0;
        posY = 0;
        frame = 0;
        state = 0;
        damage = 40;
        health = 1;
        hit = false;
        wasHit = false;
        active = false;
        finished = false;
        resetX = 240;
    }

    public Runner(int ix, int iy, int ilane, SpriteLoader spriteloader, boolean iactive)
    {
        speed = 2;
        type = 0;
        frame = 0;
        state = 0;
        hit = false;
        active = false;
        wasHit = false;
        health = 1;
        damage = 0;
        finished = false;
        resetX = 240;
        posX = ix;
        posY = iy;
        // Damage grows by 5 per level around level 2: level 0 gives 30, level 2 gives 40, level
        // 4 gives 50.
        damage = 40 + 5 * (GameMidlet.gameLevel - 2);
        health = 1;
        wasHit = false;
        active = false;
        hit = false;
        frame = 0;
        state = 0;
        finished = false;
    }

    public final void update(Bounds bounds, Bounds target, int scrollSpeed)
    {
        if (active)
        {
            // Off the left edge it is reset and parked at resetX + 20 = 260 px, and it stays
            // active.
            if (posX + SpriteLoader.groups[3][state + (type << 2)].frames[frame].width < 0)
            {
                state = 0;
                active = false;
                hit = false;
                knockX = 0;
                slideX = 0;
                knockY = 0;
                slideY = 0;
                frame = 0;
                finished = false;
                posX = resetX + 20;
            }
            // On level 2, once its left edge plus half the target width is left of the target's x,
            // it is marked finished and scrolls faster below.
            if (GameMidlet.gameLevel == 2 && posX + (target.width >> 1) < target.x)
            {
                state = 0;
                finished = true;
                hit = false;
                knockX = 0;
                slideX = 0;
                knockY = 0;
                slideY = 0;
            }
        }
        if (active)
        {
            if (70 + posX < 0)
            {
                active = false;
            }
            // Health 0 or below forces state 3, whose animation ends by deactivating the runner.
            if (health <= 0)
            {
                health = 0;
                state = 3;
                hit = false;
            }
            // Impulses only act in state 0; any other state clears them.
            if (state != 0)
            {
                knockX = 0;
                slideX = 0;
                knockY = 0;
                slideY = 0;
            }
            // Impulses shrink by a third per tick with integer division, e.g. 150 -> 50 -> 16 -> 5
            // -> 1 -> 0. knockX is checked before slideX, so only one horizontal impulse applies
            // per tick.
            if (knockX != 0)
            {
                knockX /= 3;
                if (knockX > 0)
                {
                    posX += knockX;
                } else
                {
                    // When knockX decays to 0, hit is cleared, so the approach logic below can run
                    // again.
                    hit = false;
                }
            } else
            if (slideX != 0)
            {
                slideX /= 3;
                if (slideX > 0)
                {
                    shiftX(slideX);
                }
            }
            if (knockY != 0)
            {
                knockY /= 3;
                if (knockY > 0)
                {
                    // knockY moves the runner up and slideY moves it down.
                    posY -= knockY;
                }
            } else
            if (slideY != 0)
            {
                slideY /= 3;
                if (slideY > 0)
                {
                    posY += slideY;
                }
            }
            if (state == 0 && !finished && !hit)
            {
                // pad widens the target box: 20 px, or 80 px on level 2.
                int pad = 0;

                switch (GameMidlet.gameLevel)
                {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        pad = 20;
                        break;

                    case 2:
                        pad = 80;
                        break;
                }

                int targetLeft = target.x;
                int reachRight = targetLeft + target.width + pad;
                int right = posX + SpriteLoader.groups[3][state + (type << 2)].frames[frame].width;
                int reachTop = bounds.y + target.y - pad;
                int top = bounds.y + posY;
                int reachBottom = reachTop + target.height + (pad << 1);
                int bottom = bounds.y + posY + SpriteLoader.groups[3][state + (type << 2)].frames[frame].height;
                // The target box is widened by pad only on its right side, and by pad above and
                // below.
                if (reachBottom >= top && reachTop <= bottom && reachRight >= posX && targetLeft <= right)
                {
                    // Step size per axis is 3 + 2*level, e.g. 7 px on level 2.
                    int extra = 3 + 2 * GameMidlet.gameLevel;
                    int targetRight = target.x + target.width;
                    int centerY = bounds.y + target.y + (target.height >> 1);
                    int dx = posX - targetRight;
                    int dy = (bounds.y + posY) + (SpriteLoader.groups[3][state + (type << 2)].frames[frame].height >> 1) - centerY;
                    if (GameMidlet.gameLevel == 2)
                    {
                        // home in on the target, at most maxStep per axis
                        int maxStep = extra;
                        // The step is capped at the remaining distance so the runner does not
                        // overshoot, e.g. dx = 4 gives a 4 px step.
                        if (Math.abs(dx) < extra)
                        {
                            extra = Math.abs(dx);
                        }
                        if (targetRight < posX)
                        {
                            posX -= extra;
                        } else
                        {
                            posX += extra;
                        }
                        extra = maxStep;
                        if (Math.abs(dy) < maxStep)
                        {
                            extra = Math.abs(dy);
                        }
                        if (centerY < bounds.y + posY)
                        {
                            posY -= extra;
                        } else
                        {
                            posY += extra;
                        }
                    } else
                    {
                        posX -= speed;
                    }
                    switch (GameMidlet.gameLevel)
                    {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                            // The attack starts when the runner is 15 px behind to 30 px past the
                            // target's right edge (50 px on level 2) and within 30 px vertically.
                            if (dx >= -15 && dx <= 30 && Math.abs(dy) <= 30)
                            {
                                state = 1;
                                frame = 0;
                            }
                            break;

                        case 2:
                            if (dx >= -15 && dx <= 50 && Math.abs(dy) <= 30)
                            {
                                state = 1;
                                frame = 0;
                            }
                            break;
                    }
                }
            }
            // The runner moves left by speed every tick; when finished it moves a further scrollSpeed + 1.
            shiftX(speed);
            if (finished)
            {
                state = 0;
                hit = false;
                shiftX(scrollSpeed + 1);
                frame = 0;
            }
            advanceFrame(bounds, target);
            // frameBounds x and y are per-frame movement deltas; an out-of-range row or frame adds
            // 0.
            Bounds offset = SpriteLoader.frameBounds(3, (byte) (state + (type << 2)), (short) frame);
            posX += offset.x;
            posY += offset.y;
            // Level 4 keeps the sprite within 0..320 in screen y and drops the impulse pushing
            // past that edge.
            if (GameMidlet.gameLevel == 4)
            {
                if (posY + bounds.y <= 0)
                {
                    posY = 0 - bounds.y;
                    knockY = 0;
                } else
                if (posY + bounds.y + SpriteLoader.groups[3][state + (type << 2)].frames[frame].height >= 320)
                {
                    posY = 320 - SpriteLoader.groups[3][state + (type << 2)].frames[frame].height - bounds.y;
                    slideY = 0;
                }
            }
            // Outside states 2 and 3, reaching the floor clamps the runner onto it and resets it
            // to state 0 with no impulses.
            if (state != 2 && state != 3 && posY + bounds.y > bounds.height - SpriteLoader.groups[3][state + (type << 2)].frames[frame].height)
            {
                posY = bounds.height - SpriteLoader.groups[3][state + (type << 2)].frames[frame].height - bounds.y;
                knockX = 0;
                slideX = 0;
                knockY = 0;
                slideY = 0;
                frame = 0;
                state = 0;
            }
        }
    }

    /**
     * iy is a screen coordinate and is stored relative to bounds.y. The kill counter rises on
     * spawn, not on defeat.
     */
    public final void spawn(Bounds bounds, int itype, int ix, int iy)
    {
        speed = 10;
        type = itype;
        posX = ix;
        posY = iy - bounds.y;
        active = true;
        state = 0;
        frame = 0;
        hit = false;
        finished = false;
        damage = 40 + 5 * (GameMidlet.gameLevel - 2);
        GameMidlet.kills++;
    }

    /**
     * A positive amount moves left.
     */
    private void shiftX(int i)
    {
        posX -= i;
    }

    public final void render(Graphics graphics, Bounds bounds)
    {
        if (active)
        {
            SpriteLoader.drawFrame(3, graphics, (byte) (state + (type << 2)), (byte) frame, (short) posX, (short) (bounds.y + posY));
        }
    }

    private void advanceFrame(Bounds bounds, Bounds target)
    {
        switch (state)
        {
            case 0:
                frame++;
                if (frame >= SpriteLoader.groups[3][state + (type << 2)].frameCount)
                {
                    frame = 0;
                    // On level 4, type 0 re-aims at each loop end. If its bottom is above the
                    // target top + 20, slideY = 150 pushes it down; if its top is below the target
                    // bottom - 20, knockY = 150 pushes it up.
                    if (GameMidlet.gameLevel == 4 && type == 0)
                    {
                        if (target.y + bounds.y + 20 >= posY + bounds.y + SpriteLoader.groups[3][state + (type << 2)].frames[frame].height)
                        {
                            slideY = 150;
                            break;
                        }
                        if (target.y + bounds.y + target.height - 20 <= posY + bounds.y)
                        {
                            knockY = 150;
                        }
                    }
                }
                break;

            case 1:
                frame++;
                if (frame >= SpriteLoader.groups[3][state + (type << 2)].frameCount)
                {
                    frame = 0;
                    state = 0;
                    // Level 4 keeps repeating state 1, and type 0 also stops moving horizontally.
                    if (GameMidlet.gameLevel == 4)
                    {
                        state = 1;
                    }
                    if (GameMidlet.gameLevel == 4 && type == 0)
                    {
                        speed = 0;
                        state = 1;
                    }
                    finished = false;
                    knockX = 0;
                    knockY = 0;
                    hit = false;
                    // On level 2, hit pauses approaching until knockX decays: 70 -> 23 -> 7 -> 2
                    // -> 0, and the zero clears hit.
                    if (GameMidlet.gameLevel == 2)
                    {
                        hit = true;
                    }
                    switch (GameMidlet.gameLevel)
                    {
                        case 0:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 1:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 2:
                            knockX = 70;
                            knockY = 70;
                            break;

                        case 3:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 4:
                            knockX = 0;
                            knockY = 0;
                            slideY = 0;
                            if (type == 0 && target.y + bounds.y + 20 >= posY + bounds.y + SpriteLoader.groups[3][state + (type << 2)].frames[frame].height)
                            {
                                slideY = 150;
                                break;
                            }
                            if (type == 0 && target.y + bounds.y + target.height - 20 <= posY + bounds.y)
                            {
                                knockY = 150;
                            }
                            break;
                    }
                }
                break;

            case 2:
                frame++;
                if (frame >= SpriteLoader.groups[3][state + (type << 2)].frameCount)
                {
                    frame = 0;
                    state = 0;
                    if (GameMidlet.gameLevel == 4 && type == 0)
                    {
                        speed = 0;
                    }
                    knockX = 0;
                    knockY = 0;
                    finished = false;
                    hit = false;
                    if (GameMidlet.gameLevel == 2)
                    {
                        hit = true;
                    }
                    switch (GameMidlet.gameLevel)
                    {
                        case 0:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 1:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 2:
                            // The knock grows with the bonus, e.g. a bonus of 2 gives 80.
                            knockX = 70 + GameMidlet.bonus * 5;
                            knockY = 70 + GameMidlet.bonus * 5;
                            break;

                        case 3:
                            knockX = 0;
                            knockY = 0;
                            break;

                        case 4:
                            knockX = 0;
                            knockY = 0;
                            break;
                    }
                }
                break;

            // State 3 plays once and then deactivates the runner.
            case 3:
                frame++;
                if (frame >= SpriteLoader.groups[3][state + (type << 2)].frameCount)
                {
                    frame = 0;
                    active = false;
                }
                break;
        }
    }
}
