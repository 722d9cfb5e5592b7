/*
 * Loads a sprite sheet from a binary description plus numbered PNG images, and draws its cells
 * with per-cell offsets, flips and clipping. The constructor runs load, which reads path + ".bin"
 * into flat frame and cell tables, then loadImages, which fetches path + i + ".png" for each image
 * whose group is enabled in GameState.cacheMask. A cell points to a frame, and a frame names a
 * region of one image. draw follows that chain, trims the region to the view and to GameState's
 * clip bounds, and paints it. loadImages is public, so it can be rerun after cacheMask changes to
 * load newly enabled groups and drop disabled ones.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   /**
    * Returns false if the .bin resource is missing or any read throws; in the latter case the
    * stream is closed first.
    */
   private boolean load(final String path, boolean enableCache) {
      InputStream is = null;
      int[] offsets = null;
      int i;
      int j;
      byte[] column = null;
      try {
         basePath = path;
         is = CGame.openResource(path + ".bin");
         if (is == null) {
            return false;
         } else {
            is.read();
            GameState.formatVersion = (short)(is.read() & 255);
            // Format 6 is the compact layout, with 7-byte frame records and 6-byte cell records
            // instead of 5 and 4.
            this.compact = GameState.formatVersion == 6;
            this.frameCount = GameState.readValue(is);
            this.cellCount = GameState.readValue(is);
            this.imageCount = is.read() & 255;
            this.imageGroups = new int[this.imageCount];
            is.read();

            for(i = 0; i < this.imageCount; ++i) {
               this.imageGroups[i] = GameState.readValue(is);
            }

            i = is.read() & 127;
            if (i != 0) {
               offsets = new int[i];

               for(j = 0; j < i; ++j) {
                  offsets[j] = GameState.readValue(is);
               }
            }

            int frameStride = 5;
            byte cellStride = 4;
            if (this.compact) {
               frameStride = 7;
               cellStride = 6;
            }

            this.frameData = new byte[this.frameCount * frameStride];
            this.cellData = new byte[this.cellCount * cellStride];
            int maxCount = this.cellCount;
            if (this.frameCount > maxCount) {
               maxCount = this.frameCount;
            }

            // One scratch buffer sized for the larger table serves the column reads of both
            // tables.
            column = new byte[maxCount];

            // Records are stored column by column: byte j of every frame comes first, then byte
            // j+1. Each pass scatters one column into the interleaved records, so with 3 frames
            // and stride 5, column 1 fills frameData[1], [6] and [11].
            for(j = 0; j < frameStride; ++j) {
               GameState.readBytes(is, column, 0, this.frameCount);

               for(i = 0; i < this.frameCount; ++i) {
                  this.frameData[i * frameStride + j] = column[i];
               }
            }

            for(j = 0; j < cellStride; ++j) {
               GameState.readBytes(is, column, 0, this.cellCount);

               for(i = 0; i < this.cellCount; ++i) {
                  this.cellData[i * cellStride + j] = column[i];
               }
            }

            is.close();
            if (!enableCache) {
               GameState.resetCache();
               GameState.textRenderers = new TextRenderer[1];
               GameState.textRenderers[0] = new TextRenderer(8, 0);
            }

            return true;
         }
      } catch (Exception e) {
         try {
            if (is != null) {
               is.close();
            }
         } catch (Exception ex) {
         }
         return false;
      }
   }

   public final void loadImages() {
      boolean loadRequired = false;

      int i;
      int group;
      for(i = 0; i < this.imageCount; ++i) {
         group = this.imageGroups[i];
         // Group 0xFFFF marks images that load regardless of cacheMask. Other images are kept only
         // while their group bit is set, and those whose bit is clear are dropped here.
         if ((GameState.cacheMask & 1 << group) != 0 || group == 0xFFFF) {
            if (this.images[i] == null) {
               loadRequired = true;
            }
         } else {
            this.images[i] = null;
         }
      }

      boolean isFirstLoading = false;
      // Only the outermost loading call takes the flag. It reports progress across 0 to 99 and
      // clears the progress flags at the end, while a nested call reports within 20 to 39. With 4
      // images, image 2 reports 50 in the first case and 30 in the second.
      if (!GameState.loading) {
         GameState.loading = true;
         isFirstLoading = true;
      }

      for(i = 0; i < this.imageCount; ++i) {
         group = this.imageGroups[i];
         if ((GameState.cacheMask & 1 << group) != 0 || group == 0xFFFF) {
            String imgPath = this.basePath + i + ".png";
            int loadingValue;
            if (isFirstLoading) {
               loadingValue = i * 100 / this.imageCount;
            } else {
               loadingValue = 20 + i * 20 / this.imageCount;
            }

            // Status is reported only when some enabled image is missing, so a call with
            // everything already loaded shows no progress.
            if (loadRequired) {
               GameState.setStatus(loadingValue);
            }

            if (this.images[i] == null) {
               this.images[i] = GameState.loadImage(imgPath, null);
            }
         }
      }

      if (isFirstLoading) {
         GameState.loading = false;
         GameState.progressShown = false;
         GameState.progressLocked = false;
      }

   }

   /**
    * images is allocated only after a successful load, so a failed load leaves it null.
    */
   public SpriteSheet(String path, boolean enableCache) {
      if (this.load(path, enableCache)) {
         this.images = new Image[this.imageCount];
         this.loadImages();
      }

   }

   /** Where cell index's record starts in cellData. */
   private int cellRecord(int index) {
      return index * (this.compact ? 6 : 4);
   }

   /**
    * Cell records are 4 bytes each (6 in the compact format). The low 12 bits of bytes 2 and 3 pick
    * the frame, which times the frame record size (5, or 7) gives its offset. For example, 0x10 and
    * 0x01 give 272 and offset 1360.
    */
   private int frameOffset(int index) {
      int i = this.cellRecord(index);
      return ((this.cellData[i + 2] & 255 | this.cellData[i + 3] << 8) & 4095) * (this.compact ? 7 : 5);
   }

   /**
    * Byte 0 holds the offset magnitude, and bit 6 of byte 3 extends it to a negative value. The
    * result is negated: 0xF0 with the bit set gives 240 | -256 = -16, returned as 16, and without
    * the bit it returns -240.
    */
   public final int getOffsetX(int index) {
      int i = this.cellRecord(index);
      int xOfs = this.cellData[i] & 255;
      if ((this.cellData[i + 3] & 64) != 0) {
         xOfs |= -256;
      }

      return -xOfs;
   }

   /**
    * Works like getOffsetX, using byte 1 and bit 7 of byte 3.
    */
   public final int getOffsetY(int index) {
      int i = this.cellRecord(index);
      int off = this.cellData[i + 1] & 255;
      if ((this.cellData[i + 3] & 128) != 0) {
         off |= -256;
      }

      return -off;
   }

   /**
    * Width and height are bytes 2 and 3 of the cell's frame record. Bytes 0 and 1 are the frame's
    * source position in its image, and byte 4 is the image index.
    */
   public final int getWidth(int index) {
      int i = this.frameOffset(index);
      return this.frameData[i + 2] & 255;
   }

   public final int getHeight(int index) {
      int i = this.frameOffset(index);
      return this.frameData[i + 3] & 255;
   }

   /**
    * GameState's clip bounds apply only when any of them is nonzero. With left 10 and right 100, a
    * rectangle at x 5 of width 20 becomes x 10, width 15. Returns false without touching g when
    * nothing remains.
    */
   public static boolean setClipRect(Graphics g, int clipX, int clipY, int clipW, int clipH) {
      if (GameState.clipLeft != 0 || GameState.clipRight != 0 || GameState.clipTop != 0 || GameState.clipBottom != 0) {
         if (GameState.clipLeft > clipX) {
            clipW -= GameState.clipLeft - clipX;
            clipX = GameState.clipLeft;
         }

         if (GameState.clipTop > clipY) {
            clipH -= GameState.clipTop - clipY;
            clipY = GameState.clipTop;
         }

         if (GameState.clipRight < clipX + clipW) {
            clipW = GameState.clipRight - clipX;
         }

         if (GameState.clipBottom < clipY + clipH) {
            clipH = GameState.clipBottom - clipY;
         }

         if (clipW <= 0 || clipH <= 0) {
            return false;
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
      return true;
   }

   public final void draw(Graphics g, int index, int x, int y) {
      // Out-of-range indices draw nothing.
      if (index >= 0 && index < this.cellCount) {
         int viewW = GameState.viewWidth;
         int viewH = GameState.viewHeight;
         int frame = this.frameOffset(index);
         int w = this.frameData[frame + 2] & 255;
         int h = this.frameData[frame + 3] & 255;
         int trans = this.cellData[this.cellRecord(index) + 3] >> 4 & 3;
         // A zero-width frame is an empty cell.
         if (w <= 0) {
            return;
         }

         int fullW = w;
         int fullH = h;
         int img = this.frameData[frame + 4] & 255;
         Image imageRef = this.images[img];
         int fx = x + this.getOffsetX(index);
         int fy = y + this.getOffsetY(index);
         int fxc = fx;
         int fyc = fy;
         // Trim the destination to the view. fx and fy keep the untrimmed position, because the
         // image is still placed relative to it and the clip hides the excess.
         if (fx < 0) {
            w += fx;
            fxc = 0;
         }

         if (fy < 0) {
            h += fy;
            fyc = 0;
         }

         if (fyc + h > viewH) {
            h = viewH - fyc;
         }

         if (fxc + w > viewW) {
            w = viewW - fxc;
         }

         if (w > 0 && h > 0) {
            if (!setClipRect(g, fxc, fyc, w, h)) {
               return;
            }

            // Images whose group is not enabled are null and are skipped.
            if (this.images[img] == null) {
               return;
            }

            int x0 = this.frameData[frame] & 255;
            int y0 = this.frameData[frame + 1] & 255;
            int transform;
            if (trans == 0) {
               // Untransformed cells draw the whole image, shifted so the frame's source corner
               // lands at fx, fy. The clip set above limits the output to the frame.
               g.drawImage(imageRef, fx - x0, fy - y0, 0);
            } else {
               // Stored codes 1 and 2 are swapped to match MIDP's Sprite constants: 1 becomes
               // TRANS_MIRROR, 2 becomes TRANS_MIRROR_ROT180 (a vertical flip), and 3 stays
               // TRANS_ROT180.
               transform = trans;
               switch(trans) {
               case 1:
                  transform = 2;
                  break;
               case 2:
                  transform = 1;
                  break;
               case 3:
                  transform = 3;
               }

               // drawRegion takes the full frame size rather than the trimmed one, so a flipped
               // region keeps its layout and the clip does the trimming.
               g.drawRegion(imageRef, x0, y0, fullW, fullH, transform, fx, fy, 0);
            }
         }
      }
   }

   /**
    * For each image, the bit index in GameState.cacheMask that enables it, or 0xFFFF if it is
    * always loaded.
    */
   private int[] imageGroups;
   private byte[] frameData;
   /**
    * Cell byte 3 packs the top 4 bits of the frame index (bits 0 to 3), the transform (bits 4 and
    * 5), and the x and y offset sign bits (6 and 7).
    */
   private byte[] cellData;
   private boolean compact = false;
   private int frameCount;
   private int cellCount;
   /**
    * Indexed by frame byte 4; entries are null while their group is disabled.
    */
   private Image[] images;
   /**
    * Prefix for the .bin file and the numbered PNGs.
    */
   private String basePath;
   private int imageCount;
}
