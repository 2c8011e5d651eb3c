/*
 * Previews one or more particle actions from JSON by spawning their particles around the entity in
 * f_91074_, while the camera is switched to third person. The constructor parses each action into
 * a ParticleLayer and feeds their count, duration and interval into a ParticlePreviewTimeline,
 * which then decides, tick by tick, which layers emit. The tick method advances age and calls
 * emitAt, which spawns plain layers directly and hands tinted, fading, resized or patterned layers
 * to ParticleWavePlayback as packets. The camera is captured once when the buttons are first laid
 * out and restored in m_7861_.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ParticleTint;
import com.belmeza.talenteditor.network.ParticleWavePacket;

import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

final class TalentParticlePreviewScreen extends EditorScreen {
   /**
    * Number of idle calls after the timeline ends before the preview starts again.
    */
   private static final int REPLAY_GAP_TICKS = 20;

   private final Screen parent;
   private final List<ParticleLayer> layers;
   private final ParticlePreviewTimeline timeline;
   private final double cameraDistance;
   private final RandomSource random = RandomSource.m_216327_();
   /**
    * Camera mode from before the preview, kept so m_7861_ can restore it; only meaningful while
    * cameraCaptured is true.
    */
   private CameraType originalCamera;
   private boolean cameraCaptured;
   private boolean paused;
   /**
    * Next timeline tick to emit; restart emits tick 0 itself and leaves this at 1.
    */
   private int age;
   /**
    * Counts calls since age reached the timeline's duration, up to REPLAY_GAP_TICKS.
    */
   private int replayGap;
   private Button pauseButton;
   private Button cameraButton;

   TalentParticlePreviewScreen(Screen parent, JsonObject action) {
      this(parent, List.of(action));
   }

   /**
    * Any action that fails ParticleLayer.parse throws IllegalArgumentException out of this
    * constructor, so no screen is built.
    */
   TalentParticlePreviewScreen(Screen parent, List<JsonObject> actions) {
      super(Component.m_237115_("screen.talent_editor.particles.preview_title"));
      this.parent = parent;
      this.layers = actions.stream().map(ParticleLayer::parse).toList();
      // The farthest requested camera distance wins; 4.0 is only used when the list is empty.
      this.cameraDistance = this.layers.stream().mapToDouble(ParticleLayer::previewCameraDistance).max().orElse(4.0D);
      this.timeline = new ParticlePreviewTimeline(this.layers.stream()
         .map(layer -> new ParticlePreviewTimeline.Layer(layer.count, layer.durationTicks, layer.intervalTicks))
         .toList());
   }

   protected void m_7856_() {
      // Four buttons share the width with three 4-pixel gaps; at width 400 controlWidth is 376,
      // each button 91 wide, starting at x 12, and the back button gets the remainder, 376 − 95·3
      // = 91.
      int controlWidth = Math.min(620, this.f_96543_ - 24);
      int buttonWidth = (controlWidth - 12) / 4;
      int controlX = (this.f_96543_ - controlWidth) / 2;
      int y = this.f_96544_ - 31;
      this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.particles.preview_replay"), button -> this.restart())
         .m_252987_(controlX, y, buttonWidth, 20)
         .m_253136_());
      this.pauseButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            this.paused = !this.paused;
            this.updateButtons();
         })
         .m_252987_(controlX + buttonWidth + 4, y, buttonWidth, 20)
         .m_253136_());
      this.cameraButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            if (this.f_96541_ == null) {
               return;
            }
            CameraType current = this.f_96541_.f_91066_.m_92176_();
            // Any mode other than THIRD_PERSON_BACK switches to back; back switches to front, so
            // the toggle settles between the two third-person views.
            this.f_96541_.f_91066_.m_92157_(current == CameraType.THIRD_PERSON_BACK ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK);
            this.updateButtons();
         })
         .m_252987_(controlX + (buttonWidth + 4) * 2, y, buttonWidth, 20)
         .m_253136_());
      this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> this.returnParent())
         .m_252987_(controlX + (buttonWidth + 4) * 3, y, controlWidth - (buttonWidth + 4) * 3, 20)
         .m_253136_());
      // The cameraCaptured flag makes the capture run once even if this method runs again, so
      // originalCamera keeps the mode from before the preview instead of the forced third-person
      // one.
      if (!this.cameraCaptured && this.f_96541_ != null) {
         this.originalCamera = this.f_96541_.f_91066_.m_92176_();
         this.cameraCaptured = true;
         ParticlePreviewCameraDistance.activate(this.cameraDistance);
         this.f_96541_.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
         this.restart();
      }

      this.updateButtons();
   }

   private void updateButtons() {
      if (this.pauseButton != null) {
         this.pauseButton
            .m_93666_(
               Component.m_237115_(this.paused ? "screen.talent_editor.particles.preview_resume" : "screen.talent_editor.particles.preview_pause")
            );
      }

      // The label follows the live camera mode, so it stays right after the toggle or any other
      // change.
      if (this.cameraButton != null && this.f_96541_ != null) {
         this.cameraButton
            .m_93666_(
               Component.m_237115_(
                  this.f_96541_.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT
                     ? "screen.talent_editor.particles.preview_camera_front"
                     : "screen.talent_editor.particles.preview_camera_back"
               )
            );
      }
   }

   /**
    * Emits tick 0 immediately, so a replay shows particles at once instead of waiting one more
    * call, and also clears a pause.
    */
   private void restart() {
      this.age = 0;
      this.replayGap = 0;
      this.paused = false;
      this.emitAt(0);
      this.age = 1;
      this.updateButtons();
   }

   /**
    * For a 40-tick timeline, calls emit ticks 1 to 39, then twenty calls only increment replayGap
    * and the twentieth restarts; while paused nothing advances.
    */
   public void m_86600_() {
      if (!this.paused && this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91073_ != null) {
         if (this.age < this.timeline.durationTicks()) {
            this.emitAt(this.age);
            this.age++;
         } else if (++this.replayGap >= REPLAY_GAP_TICKS) {
            this.restart();
         }
      }
   }

   private void emitAt(int tick) {
      if (this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91073_ != null) {
         for (int layerIndex = 0; layerIndex < this.layers.size(); layerIndex++) {
            // Each layer is asked separately, so layers with different intervals interleave within
            // one shared timeline.
            if (this.timeline.emitsAt(layerIndex, tick)) {
               this.emitWave(this.layers.get(layerIndex), tick);
            }
         }
      }
   }

   private void emitWave(ParticleLayer layer, int tick) {
      double x = this.f_96541_.f_91074_.m_20185_();
      // Emission height above the entity's position: a fixed 0.15 at the feet, or 0.9 and 0.52 of
      // the m_20206_ value for head and body.
      double height = switch (layer.anchor) {
         case "feet" -> 0.15;
         case "head" -> this.f_96541_.f_91074_.m_20206_() * 0.9;
         default -> this.f_96541_.f_91074_.m_20206_() * 0.52;
      };
      double y = this.f_96541_.f_91074_.m_20186_() + height;
      double z = this.f_96541_.f_91074_.m_20189_();
      // A layer counts as static only when alpha, size and hue are neutral, no colour is set
      // (negative values) and the motion needs no pattern; only then are particles spawned locally
      // here.
      boolean staticVisual =
         layer.alphaFrom == 1.0D
            && layer.alphaTo == 1.0D
            && layer.colorFrom < 0
            && layer.colorTo < 0
            && layer.hueShiftDegrees == 0.0F
            && layer.sizeFrom == 1.0D
            && layer.sizeTo == 1.0D
            && !Set.of("spiral", "ring", "fountain").contains(layer.motion);
      if (staticVisual) {
         for (int i = 0; i < layer.count; i++) {
            // Burst scatters start points by radius, flattened to 0.7 vertically, with independent
            // random velocity on each axis scaled by speed.
            if (layer.motion.equals("burst")) {
               this.f_96541_
                  .f_91073_
                  .m_7106_(
                     layer.particle,
                     x + this.random.m_188583_() * layer.radius,
                     y + this.random.m_188583_() * layer.radius * 0.7,
                     z + this.random.m_188583_() * layer.radius,
                     this.random.m_188583_() * layer.speed,
                     this.random.m_188583_() * layer.speed,
                     this.random.m_188583_() * layer.speed
                  );
            } else {
               double angle = this.random.m_188500_() * (Math.PI * 2);
               double yOffset = (this.random.m_188500_() - 0.5) * layer.radius;
               // Inward particles start between half and the full radius away and fly toward the
               // centre; outward ones start 0.15 from the centre and fly away.
               double distance = layer.radius * (0.5 + this.random.m_188500_() * 0.5);
               double dx = Math.cos(angle);
               double dz = Math.sin(angle);
               boolean inward = layer.motion.equals("inward");
               double velocity = layer.speed * (inward ? -1 : 1);
               this.f_96541_
                  .f_91073_
                  .m_7106_(
                     layer.particle,
                     x + (inward ? dx * distance : dx * 0.15),
                     y + yOffset,
                     z + (inward ? dz * distance : dz * 0.15),
                     dx * velocity,
                     yOffset / Math.max(layer.radius, 0.1) * velocity,
                     dz * velocity
                  );
            }
         }
      } else {
         // Progress runs from 0 on the first tick to 1 on the last, e.g. tick 5 of 11 gives 0.5
         // and alpha 1→0 gives 0.5; one-tick layers stay at 0 to avoid dividing by zero.
         float progress = layer.durationTicks <= 1 ? 0.0F : tick / (float)(layer.durationTicks - 1);
         float alpha = (float)(layer.alphaFrom + (layer.alphaTo - layer.alphaFrom) * progress);
         int tint = ParticleTint.at(layer.colorFrom, layer.colorTo, progress);
         float particleSize = (float)(layer.sizeFrom + (layer.sizeTo - layer.sizeFrom) * progress);
         ParticleWavePlayback.accept(
            new ParticleWavePacket(
               layer.particleId,
               layer.motion,
               x,
               y,
               z,
               layer.count,
               layer.radius,
               layer.speed,
               alpha,
               tick,
               this.random.m_188505_(),
               tint,
               layer.hueShiftDegrees,
               particleSize
            )
         );
      }
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Translucent bands behind the header text and the button row.
      graphics.m_280509_(0, 0, this.f_96543_, 58, -1744103647);
      graphics.m_280509_(0, this.f_96544_ - 42, this.f_96543_, this.f_96544_, -1744103647);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
      // A single layer shows its particle, count and translated motion; a group shows layer count,
      // the timeline's first-wave count and its duration.
      String details = this.layers.size() == 1
         ? Component.m_237110_(
               "screen.talent_editor.particles.preview_details",
               new Object[]{
                  this.layers.get(0).particleId,
                  this.layers.get(0).count,
                  Component.m_237115_("screen.talent_editor.particles.motion." + this.layers.get(0).motion)
               }
            )
            .getString()
         : Component.m_237110_(
               "screen.talent_editor.particles.preview_group_details",
               new Object[]{this.layers.size(), this.timeline.firstWaveCount(), this.timeline.durationTicks()}
            )
            .getString();
      graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(details, this.f_96543_ - 24), this.f_96543_ / 2, 22, -6639676);
      String hint = Component.m_237115_("screen.talent_editor.particles.preview_hint").getString();
      graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(hint, this.f_96543_ - 24), this.f_96543_ / 2, 34, -6639676);
      int trackWidth = Math.min(360, this.f_96543_ - 40);
      int trackX = (this.f_96543_ - trackWidth) / 2;
      graphics.m_280509_(trackX, 50, trackX + trackWidth, 53, -13220270);
      // Integer arithmetic multiplies before dividing; a 360-wide track at age 30 of 60 fills 180
      // pixels, and min keeps the fill inside the track during the replay gap.
      graphics.m_280509_(trackX, 50, trackX + trackWidth * Math.min(this.age, this.timeline.durationTicks()) / this.timeline.durationTicks(), 53, -8533290);
   }

   public boolean m_7043_() {
      return false;
   }

   /**
    * Restores the captured camera mode and clears the flag, so a later layout captures again; the
    * camera distance override is deactivated unconditionally.
    */
   public void m_7861_() {
      ParticlePreviewCameraDistance.deactivate();
      if (this.cameraCaptured && this.f_96541_ != null) {
         this.f_96541_.f_91066_.m_92157_(this.originalCamera);
      }

      this.cameraCaptured = false;
   }

   private void returnParent() {
      if (this.f_96541_ != null) {
         this.f_96541_.m_91152_(this.parent);
      }
   }

   public void m_7379_() {
      this.returnParent();
   }

   private record ParticleLayer(
      ResourceLocation particleId,
      SimpleParticleType particle,
      String anchor,
      String motion,
      int count,
      double radius,
      double speed,
      int durationTicks,
      int intervalTicks,
      double previewCameraDistance,
      double alphaFrom,
      double alphaTo,
      int colorFrom,
      int colorTo,
      float hueShiftDegrees,
      double sizeFrom,
      double sizeTo
   ) {
      /**
       * Missing keys fall back to defaults; the particle id must name a registered
       * SimpleParticleType, and any invalid anchor, motion or out-of-range number throws
       * IllegalArgumentException.
       */
      static ParticleLayer parse(JsonObject action) {
         ResourceLocation id = ResourceLocation.m_135820_(string(action, "particle", "minecraft:end_rod"));
         if (id == null || !(ForgeRegistries.PARTICLE_TYPES.getValue(id) instanceof SimpleParticleType particle)) {
            throw new IllegalArgumentException("Unregistered simple particle type");
         }

         String anchor = string(action, "anchor", "body");
         String motion = string(action, "motion", "burst");
         if (!Set.of("feet", "body", "head").contains(anchor) || !Set.of("burst", "inward", "outward", "spiral", "ring", "fountain").contains(motion)) {
            throw new IllegalArgumentException("Invalid particle anchor or motion");
         }

         int count = integer(action, "count", 8);
         int durationTicks = integer(action, "durationTicks", 1);
         int intervalTicks = integer(action, "intervalTicks", 4);
         // Constructed only to check the timing values; the instance is discarded.
         new ParticlePreviewTimeline.Layer(count, durationTicks, intervalTicks);
         double radius = decimal(action, "radius", 0.7);
         double speed = decimal(action, "speed", 0.03);
         double previewCameraDistance = decimal(action, "previewCameraDistance", 4.0);
         double alphaFrom = decimal(action, "alphaFrom", 1.0);
         double alphaTo = decimal(action, "alphaTo", 1.0);
         int colorFrom = ParticleTint.parse(string(action, "colorFrom", ""));
         int colorTo = ParticleTint.parse(string(action, "colorTo", ""));
         double hueShift = decimal(action, "hueShiftDegrees", 0.0);
         double sizeFrom = decimal(action, "sizeFrom", 1.0);
         double sizeTo = decimal(action, "sizeTo", 1.0);
         // Allowed ranges: radius 0 to 4, speed 0 to 0.3, camera distance 2 to 16, alpha 0 to 1,
         // hue shift within ±180 degrees, size 0.1 to 4; NaN and infinities are rejected too.
         if (!Double.isFinite(radius)
            || radius < 0.0
            || radius > 4.0
            || !Double.isFinite(speed)
            || speed < 0.0
            || speed > 0.3
            || !Double.isFinite(previewCameraDistance)
            || previewCameraDistance < 2.0
            || previewCameraDistance > 16.0
            || !Double.isFinite(alphaFrom)
            || alphaFrom < 0.0
            || alphaFrom > 1.0
            || !Double.isFinite(alphaTo)
            || alphaTo < 0.0
            || alphaTo > 1.0
            || !Double.isFinite(hueShift)
            || Math.abs(hueShift) > 180.0
            || !Double.isFinite(sizeFrom)
            || sizeFrom < 0.1
            || sizeFrom > 4.0
            || !Double.isFinite(sizeTo)
            || sizeTo < 0.1
            || sizeTo > 4.0) {
            throw new IllegalArgumentException("Invalid particle radius, speed or preview camera distance");
         }
         return new ParticleLayer(
            id, particle, anchor, motion, count, radius, speed, durationTicks, intervalTicks,
            previewCameraDistance, alphaFrom, alphaTo, colorFrom, colorTo, (float)hueShift, sizeFrom, sizeTo
         );
      }

      private static String string(JsonObject action, String key, String fallback) {
         // A present key is converted by Gson, so a value of the wrong kind fails there instead of
         // using the fallback.
         return action.has(key) ? action.get(key).getAsString() : fallback;
      }

      private static int integer(JsonObject action, String key, int fallback) {
         return action.has(key) ? action.get(key).getAsInt() : fallback;
      }

      private static double decimal(JsonObject action, String key, double fallback) {
         return action.has(key) ? action.get(key).getAsDouble() : fallback;
      }
   }
}
