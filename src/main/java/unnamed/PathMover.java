/*
 * Moves a sprite across the tile map in 4-pixel steps, in one of three ways: along a given path of
 * byte pairs, through a one-shot action animation, or as a wandering NPC that returns home and
 * approaches a nearby player. Movers register themselves in game.activeNpcs, and update dispatches
 * on mode once per frame unless paused. setPosition and the movement code keep col and row in step
 * with pixelX and pixelY. The static game field must be set before any mover is built or updated,
 * and shadowSprite before the Sprite-only constructor runs.
 */
package unnamed;

import java.util.Vector;

public final class PathMover {
  public static MapScreen game;
  public boolean paused;
  /**
   * Mode 0 follows a path, 2 plays an action animation, 3 runs the NPC logic, and 1 and 4 do
   * nothing in update.
   */
  private byte mode;
  /**
   * NPC step: 0 decides, 1 follows the path, 2 plans a new path.
   */
  private int subState;
  /**
   * Home tile that chooseNewPath returns the wandering NPC to.
   */
  private byte startCol;
  private byte startRow;
  Sprite sprite;
  Sprite shadow;
  public byte facing = 0;
  public int pixelX;
  public int pixelY;
  public boolean finished = false;
  /**
   * 1 when the action is 99, meaning the mover is removed from activeNpcs when done; 0 keeps it
   * and shows the action sequence.
   */
  private byte kind;
  private byte action;
  private byte targetAction;
  public static Sprite shadowSprite;
  public static Sprite hitSprite;
  public boolean visible;
  public int index;
  /**
   * Each wander hop is stepSize tiles, and routes longer than stepSize<<1 = 4 nodes are rejected;
   * pathRadius is the chase range in tiles, and wanderChance is the percent roll below which an
   * existing path is followed.
   */
  private byte stepSize = (byte)2;
  private byte pathRadius = (byte)1;
  private byte wanderChance = (byte)30;
  private Vector path;
  private byte pathIndex;
  int col;
  int row;

  /**
   * Stores and returns the cell index; with mapCols 20, row 3 and col 4 it gives 64.
   */
  public final int computeIndex() {
    // compute index: row * mapCols + col (row-major, matches map grid layout)
    return this.index = this.row * game.mapCols + this.col;
  }

  public PathMover(Sprite sprite) {
    if(sprite != null) {
      this.sprite = new Sprite(sprite);
    }

    this.shadow = new Sprite(shadowSprite);
  }

  public final boolean isActive() {
    return game.activeNpcs.contains(this);
  }

  /**
   * Stores the argument in paused, so passing true halts update; a mover without a sprite is
   * neither changed nor registered.
   */
  public final void setAlive(boolean alive) {
    if(this.sprite != null) {
      this.paused = alive;
      if(!game.activeNpcs.contains(this)) {
        game.activeNpcs.addElement(this);
      }
    }
  }

  /**
   * The contains check keeps activeNpcs free of duplicates; the mover stands at the tile's
   * top-left and idles in mode 4.
   */
  public final void spawnAt(int col, int row, int direction) {
    if(!game.activeNpcs.contains(this)) {
      game.activeNpcs.addElement(this);
    }

    this.setPosition(MapScreen.tileWidth * col, MapScreen.tileHeight * row);
    this.setDirection(direction);
    this.mode = 4;
  }

  /**
   * The path must be non-empty because firstElement is read; the mover starts at the centre of
   * that first tile.
   */
  public final void startPath(Vector path, byte action) {
    // start path: initializes pathfinding movement along a computed route
    this.mode = 0;
    this.path = path;
    this.action = action;
    this.finished = false;
    if(action == 99) {
      this.kind = (byte)1;
    } else {
      this.kind = (byte)0;
    }

    byte[] startNode = (byte[])path.firstElement();
    this.setPosition(startNode[0] * MapScreen.tileWidth + MapScreen.tileWidth / 2, startNode[1] * MapScreen.tileHeight + MapScreen.tileHeight / 2);
  }

  /**
   * Plays sequence movType; mode 2 in update then waits for it to finish.
   */
  public final void startMove(byte movType, byte action) {
    this.finished = false;
    this.mode = 2;
    this.action = action;
    this.targetAction = movType;
    if(action == 99) {
      this.kind = (byte)1;
    } else {
      this.kind = (byte)0;
    }

    this.sprite.setSequence(this.targetAction);
  }

  /**
   * Registers in activeNpcs without a duplicate check and starts in NPC mode 3.
   */
  public PathMover(Sprite s, byte col, byte row) {
    this.col = col;
    this.row = row;
    this.startCol = col;
    this.startRow = row;
    this.pixelX = MapScreen.tileWidth * col;
    this.pixelY = MapScreen.tileHeight * row;
    this.sprite = new Sprite(s);
    this.mode = 3;
    game.activeNpcs.addElement(this);
  }

  public final void update() {
    // update: main per-frame update dispatches movement mode behavior
    if(!this.paused) {
      int targetPixelY;
      int targetPixelX;
      switch(this.mode) {
      case 0:
        // auto-move path mode
        // update: auto-move along pathfinding route step by step
        if(this.path == null) {
          switch(this.kind) {
          case 0:
            this.sprite.setSequence(this.action);
            this.finished = true;
            this.mode = 4;
            break;
          case 1:
            this.finished = true;
            game.activeNpcs.removeElement(this);
          }
        } else if(this.pathIndex >= this.path.size()) {
          game.releaseFocus(this);
          this.path = null;
          this.pathIndex = 0;
        } else {
          this.finished = false;
          byte[] targetStep = (byte[])this.path.elementAt(this.pathIndex);
          // Steps here are read as {col,row}; the mover walks 4 pixels per axis per frame,
          // diagonally while both axes differ, and pathIndex advances only when both coordinates
          // match exactly.
          targetPixelX = targetStep[0] * MapScreen.tileHeight;
          targetPixelY = targetStep[1] * MapScreen.tileWidth;
          this.col = this.pixelX / MapScreen.tileWidth;
          this.row = this.pixelY / MapScreen.tileHeight;
          this.facing = computeDirection(this, targetStep[0], targetStep[1]);
          if(targetPixelX < this.pixelX) {
            this.pixelX += -4;
          } else if(targetPixelX > this.pixelX) {
            this.pixelX += 4;
          }

          if(targetPixelY < this.pixelY) {
            this.pixelY += -4;
          } else if(targetPixelY > this.pixelY) {
            this.pixelY += 4;
          }

          if(this.pixelX == targetPixelX && this.pixelY == targetPixelY) {
            this.col = targetStep[0];
            this.row = targetStep[1];
            ++this.pathIndex;
          }

          // Walking animation group 1 in the current facing.
          this.playAnimation(1);
        }
        break;
      case 1:
      default:
        break;
      case 2:
        // play the action animation until it finishes
        switch(this.kind) {
        case 0:
          if(this.sprite.isFinished()) {
            this.finished = true;
            game.releaseFocus(this);
            this.sprite.setSequence(this.action);
          }
          break;
        case 1:
          if(this.sprite.isFinished()) {
            game.releaseFocus(this);
            this.finished = true;
            game.activeNpcs.removeElement(this);
          }
        }
        break;
      case 3:
        // npc ai mode
        // update: npc ai state machine (idle, patrol, chase player)
        int moveResult;
        switch(this.subState) {
        case 0:
          // decide whether to follow the current path
          if((moveResult = MapScreen.randomInt(0, 100)) < this.wanderChance && this.path != null) {
            this.subState = 1;
          } else {
            this.subState = 2;
          }
          break;
        case 1:
          // follow npc patrol path
          if(this.pathIndex >= this.path.size()) {
            this.finished = true;
            this.path = null;
            this.pathIndex = 0;
            moveResult = 1;
          } else {
            this.finished = false;
            byte[] patrolStep = (byte[])this.path.elementAt(this.pathIndex);
            // Steps are read as {row,col} here, the reverse of mode 0, which matches findPath
            // being called with row before col.
            targetPixelX = patrolStep[1] * MapScreen.tileHeight;
            targetPixelY = patrolStep[0] * MapScreen.tileWidth;
            this.col = this.pixelX / MapScreen.tileWidth;
            this.row = this.pixelY / MapScreen.tileHeight;
            this.facing = computeDirection(this, patrolStep[1], patrolStep[0]);
            if(targetPixelX < this.pixelX) {
              this.pixelX += -4;
            } else if(targetPixelX > this.pixelX) {
              this.pixelX += 4;
            }

            if(targetPixelY < this.pixelY) {
              this.pixelY += -4;
            } else if(targetPixelY > this.pixelY) {
              this.pixelY += 4;
            }

            if(this.pixelX == targetPixelX && this.pixelY == targetPixelY) {
              this.col = patrolStep[1];
              this.row = patrolStep[0];
              ++this.pathIndex;
            }

            moveResult = 0;
          }

          // moveResult 1 marks the path as used up and sends the NPC to planning.
          if(moveResult != 0) {
            this.subState = 2;
          }
          break;
        case 2:
          // find path to player
          int colDistance = Math.abs(game.playerCol - this.col);
          int rowDistance = Math.abs(game.playerRow - this.row);
          boolean pathFound = false;
          // The player is chased only when within pathRadius tiles on both axes and only if the
          // route has at most 4 nodes; otherwise the NPC wanders instead.
          if(colDistance <= this.pathRadius && rowDistance <= this.pathRadius) {
            Vector newPath;
            if((newPath = game.pathFinder.findPath(this.row, this.col, game.playerRow, game.playerCol, game.blocked)) != null && newPath.size() <= this.stepSize << 1) {
              this.path = newPath;
              pathFound = true;
            } else {
              pathFound = this.chooseNewPath();
            }
          } else {
            pathFound = this.chooseNewPath();
          }

          // On failure subState stays 2, so planning is tried again next frame.
          if(pathFound) {
            this.subState = 0;
          }
        }
        break;
      case 4:
      }

    }
  }

  /**
   * At the home tile, tries one random hop of stepSize tiles in one of four directions and accepts
   * it only if the target tile is not blocked and the route has at most 4 nodes. Away from home it
   * always heads back and returns true, even if findPath gave null; subState 0 then finds no path
   * and goes back to planning.
   */
  private boolean chooseNewPath() {
    if(this.startCol == this.col && this.startRow == this.row) {
      int direction = MapScreen.randomInt(0, 3);
      int nextCol = this.col;
      int nextRow = this.row;
      switch(direction) {
      case 0:
        nextRow -= this.stepSize;
        break;
      case 1:
        nextRow += this.stepSize;
        break;
      case 2:
        nextCol -= this.stepSize;
        break;
      case 3:
        nextCol += this.stepSize;
      }

      if(!game.isBlocked(nextCol, nextRow, false)) {
        Vector searchResult;
        if((searchResult = game.pathFinder.findPath(this.row, this.col, nextRow, nextCol, game.blocked)) != null && searchResult.size() <= this.stepSize << 1) {
          this.path = searchResult;
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      this.path = game.pathFinder.findPath(this.row, this.col, this.startRow, this.startCol, game.blocked);
      return true;
    }
  }

  /**
   * Later tests override earlier ones, so a row change wins: from col 5 row 5 toward col 6 row 4,
   * the col test gives 3 and the row test then gives 0, which is returned. Equal coordinates keep
   * the current facing.
   */
  private static byte computeDirection(PathMover mover, byte targetX, byte targetY) {
    byte direction = mover.facing;
    if(mover.col < targetX) {
      direction = 3;
    }

    if(mover.col > targetX) {
      direction = 2;
    }

    if(mover.row < targetY) {
      direction = 1;
    }

    if(mover.row > targetY) {
      direction = 0;
    }

    return direction;
  }

  public final void playAnimation(int animIndex) {
    // Sequences come in groups of four, one per facing: facing 2 with animIndex 1 gives sequence
    // 6.
    this.sprite.setSequence(this.facing + (animIndex << 2));
  }

  public final void setDirection(int direction) {
    this.facing = (byte)direction;
    // The facing also serves as the sequence index in group 0.
    this.sprite.setSequence(direction);
  }

  public final void setPosition(int pixelX, int pixelY) {
    this.pixelX = pixelX;
    this.pixelY = pixelY;
    // Integer division maps pixels to the containing tile; with 16-pixel tiles, pixelX 40 gives
    // col 2.
    this.col = this.pixelX / MapScreen.tileWidth;
    this.row = this.pixelY / MapScreen.tileHeight;
  }
}
