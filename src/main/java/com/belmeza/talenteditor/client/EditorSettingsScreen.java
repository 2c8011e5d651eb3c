/*
 * Lets the user change the editor's runtime synthesis settings and run pack tools, split over two
 * tabs whose widgets are all added at once and shown or hidden by transferTab. Each button sends a
 * request through EditorNetwork and marks the screen pending. The server's answer comes back
 * through acceptSettings or acceptManagementResult, which clear the pending flags, refresh labels
 * and set a colored status line. While anything is pending, render deactivates every widget and
 * the request methods and returnHome return early. A successful import also reselects the
 * generated client resource pack and reloads resources.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorManagementResultPacket;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.EditorSettingsPacket;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;
import com.belmeza.talenteditor.settings.EditorSettingsService;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public final class EditorSettingsScreen extends EditorScreen {
    private final EditorBootstrap bootstrap;

    /**
     * Local copies of the server settings, seeded from ClientEditorState and replaced by each
     * settings reply; the buttons edit them and send the whole set.
     */
    private boolean automaticSynthesis;
    private EditorRuntimeSettings.SynthesisSoundAudience soundAudience;
    private EditorRuntimeSettings.SynthesisMessageAudience messageAudience;
    private EditorRuntimeSettings.SoundOverlapPolicy overlapPolicy;
    private boolean globalTemplateAvailable;

    private Button synthesisButton;
    private Button audienceButton;
    private Button messageAudienceButton;
    private Button overlapButton;
    private EditBox importField;
    /**
     * Holds the import path outside the widget so a newly built field starts with the typed text;
     * the responder set in m_7856_ keeps it in step.
     */
    private String importValue = "";
    /**
     * False shows the runtime settings controls, true the pack tools.
     */
    private boolean transferTab;
    /**
     * settingsPending tracks a saveSettings request, managementPending an export, install, preview
     * or import request.
     */
    private boolean settingsPending;
    private boolean managementPending;

    /**
     * True while a settings save or a management action is waiting for the
     * server's reply; new requests are ignored until then.
     */
    boolean busy() {
        return settingsPending || managementPending;
    }

    /**
     * Empty until the first request; render skips the status line while its text is blank.
     */
    private Component status = Component.m_237119_();
    private int statusColor = 0xFF9AAFC4;

    public EditorSettingsScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.settings.title"));
        this.bootstrap = bootstrap;
        // Starts from the last settings held in client state so the buttons show values before any
        // reply arrives.
        EditorSettingsPacket settings = ClientEditorState.editorSettings();
        this.automaticSynthesis = settings.automaticSynthesis();
        this.soundAudience = settings.synthesisSoundAudience();
        this.messageAudience = settings.synthesisMessageAudience();
        this.overlapPolicy = settings.soundOverlapPolicy();
        this.globalTemplateAvailable = settings.globalTemplateAvailable();
    }

    @Override
    protected void m_7856_() {
        int formWidth = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // Each settings button cycles its value, relabels itself and sends the full settings at
        // once; there is no separate save step.
        this.synthesisButton = this.m_142416_(EditorWidgets.button(this.synthesisLabel(), button -> {
            this.automaticSynthesis = !this.automaticSynthesis;
            button.m_93666_(this.synthesisLabel());
            this.saveSettings();
        }).m_252987_(x, 60, formWidth, 20).m_253136_());
        int gap = 8;
        int half = (formWidth - gap) / 2;
        this.audienceButton = this.m_142416_(EditorWidgets.button(this.audienceLabel(), button -> {
            this.soundAudience = this.soundAudience.next();
            button.m_93666_(this.audienceLabel());
            this.saveSettings();
        }).m_252987_(x, 84, half, 20).m_253136_());
        this.messageAudienceButton = this
                .m_142416_(EditorWidgets.button(this.messageAudienceLabel(), button -> {
                    this.messageAudience = this.messageAudience.next();
                    button.m_93666_(this.messageAudienceLabel());
                    this.saveSettings();
                }).m_252987_(x + half + gap, 84, formWidth - half - gap, 20).m_253136_());
        this.overlapButton = this.m_142416_(EditorWidgets.button(this.overlapLabel(), button -> {
            this.overlapPolicy = this.overlapPolicy.next();
            button.m_93666_(this.overlapLabel());
            this.saveSettings();
        }).m_252987_(x, 108, formWidth, 20).m_253136_());
        // Export shares its row with the synthesis button; the tab loop below shows only one of
        // them at a time.
        this.m_142416_(EditorWidgets
                .button(Component.m_237115_("screen.talent_editor.settings.export"),
                        button -> this.run(EditorSettingsService.ManagementAction.EXPORT))
                .m_252987_(x, 60, half, 20).m_253136_());
        this.m_142416_(EditorWidgets
                .button(Component.m_237115_("screen.talent_editor.settings.install_global"),
                        button -> this.f_96541_.m_91152_(new EditorConfirmScreen(yes -> {
                            this.f_96541_.m_91152_(this);
                            if (yes) {
                                this.run(EditorSettingsService.ManagementAction.INSTALL_GLOBAL);
                            }
                        }, EditorDefinitionScreen.tr("global_template"),
                                EditorDefinitionScreen.tr("global_template_hint"))))
                .m_252987_(x + half + gap, 60, formWidth - half - gap, 20).m_253136_());
        // The import button is a third of the form, kept between 90 and 160: 620 px gives 206,
        // capped to 160, while 240 px gives 80, raised to 90.
        int importButtonWidth = Math.min(160, Math.max(90, formWidth / 3));
        this.importField = new EditBox(this.f_96547_, x, 100,
                formWidth - importButtonWidth - gap, 20,
                Component.m_237115_("screen.talent_editor.settings.import_path"));
        // Raises the length cap to 4096 characters so long file paths fit.
        this.importField.m_94199_(4096);
        this.importField.m_257771_(Component.m_237115_("screen.talent_editor.settings.import_hint"));
        this.importField.m_94144_(this.importValue);
        this.importField.m_94151_(value -> this.importValue = value);
        this.m_142416_(this.importField);
        this.m_142416_(
                EditorWidgets.button(Component.m_237115_("screen.talent_editor.settings.import"),
                        button -> this.importSettings())
                        .m_252987_(x + formWidth - importButtonWidth, 100, importButtonWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> this.returnHome())
                .m_252987_(this.f_96543_ / 2 - 55, this.f_96544_ - 28, 110, 20).m_253136_());
        List<AbstractWidget> controls = this.m_6702_().stream().filter(c -> c instanceof AbstractWidget).map(c -> (AbstractWidget) c)
                .toList();
        // The index ranges follow the order of the m_142416_ calls above: 0 to 3 are the four
        // settings buttons, 4 to 7 export, install, the path field and import, and the back button
        // at 8 is not touched. The tab buttons are added after this loop, so they stay shown.
        for (int i = 0; i < 4; i++) {
            controls.get(i).f_93624_ = !this.transferTab;
        }
        for (int i = 4; i < 8; i++) {
            controls.get(i).f_93624_ = this.transferTab;
        }
        this.m_142416_(EditorWidgets
                .button(EditorDefinitionScreen.tr("runtime_settings"), b -> {
                    // Tab buttons flip transferTab and call m_232761_ to rebuild the widgets for
                    // the new tab; importValue carries the typed path over.
                    this.transferTab = false;
                    this.m_232761_();
                }).m_252987_(x, 28, half, 20).m_253136_());
        this.m_142416_(EditorWidgets
                .button(EditorDefinitionScreen.tr("pack_tools"), b -> {
                    this.transferTab = true;
                    this.m_232761_();
                }).m_252987_(x + half + gap, 28, formWidth - half - gap, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panel are drawn here before super so the panel sits beneath the widgets.
        this.m_280273_(graphics);
        int formWidth = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 7, 23, formWidth + 14, Math.max(1, this.f_96544_ - 59));
        // Activity is recomputed every frame from busy(), so widgets come back on as soon as a
        // reply clears the pending flags.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                widget.f_93623_ = !this.busy();
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        // The highlight uses the same half width and 8 px gap as the tab buttons in m_7856_, so it
        // lines up with the chosen tab.
        EditorTheme.selectedTab(graphics, this.transferTab ? x + halfWidth(formWidth) + 8 : x,
                28, halfWidth(formWidth));
        if (this.transferTab) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("screen.talent_editor.settings.import_path"),
                    x, 89, 0xFF9AAFC4, false);
            graphics.m_280554_(this.f_96547_, EditorDefinitionScreen.tr("pack_scope"), x, 133,
                    formWidth, 0xFF9AAFC4);
        } else {
            graphics.m_280554_(this.f_96547_, EditorDefinitionScreen.tr("immediate_settings"),
                    x, 145, formWidth, 0xFF9AAFC4);
        }
        if (!this.status.getString().isBlank()) {
            // Screens at least 300 px tall get the wrapped status text; shorter ones get a single
            // line trimmed to the form width.
            if (this.f_96544_ >= 300) {
                graphics.m_280554_(this.f_96547_, this.status, x, 181, formWidth, this.statusColor);
            } else {
                graphics.m_280056_(this.f_96547_,
                        this.f_96547_.m_92834_(this.status.getString(), formWidth), x, 181, this.statusColor,
                        false);
            }
        }
    }

    private static int halfWidth(int width) {
        return (width - 8) / 2;
    }

    public void acceptSettings(EditorSettingsPacket packet) {
        // Captured before clearing so the saved message appears only when this screen had a save
        // waiting; a settings packet that answers no save here refreshes values silently.
        boolean saved = this.settingsPending;
        this.settingsPending = false;
        this.automaticSynthesis = packet.automaticSynthesis();
        this.soundAudience = packet.synthesisSoundAudience();
        this.messageAudience = packet.synthesisMessageAudience();
        this.overlapPolicy = packet.soundOverlapPolicy();
        this.globalTemplateAvailable = packet.globalTemplateAvailable();
        // Buttons are null until m_7856_ has run, so a packet arriving earlier only updates the
        // fields.
        if (this.synthesisButton != null) {
            this.synthesisButton.m_93666_(this.synthesisLabel());
        }
        if (this.audienceButton != null) {
            this.audienceButton.m_93666_(this.audienceLabel());
        }
        if (this.messageAudienceButton != null) {
            this.messageAudienceButton.m_93666_(this.messageAudienceLabel());
        }
        if (this.overlapButton != null) {
            this.overlapButton.m_93666_(this.overlapLabel());
        }
        if (saved) {
            this.status = Component.m_237115_("screen.talent_editor.settings.saved");
            this.statusColor = 0xFF77DD88;
        }
    }

    public void acceptManagementResult(EditorManagementResultPacket packet) {
        this.managementPending = false;
        // A management reply for UPDATE_SETTINGS also ends a pending settings save, so that reply
        // unblocks the screen too.
        if (packet.action() == EditorSettingsService.ManagementAction.UPDATE_SETTINGS) {
            this.settingsPending = false;
        }
        // A successful preview opens the preview screen with the reply's detail and returns before
        // the status line is set.
        if (packet.successful()
                && packet.action() == EditorSettingsService.ManagementAction.PREVIEW_IMPORT) {
            this.f_96541_.m_91152_(
                    new EditorImportPreviewScreen(this,
                            packet.detail()));
            return;
        }
        // A successful export puts the reply's detail text into the import path field.
        if (packet.successful()
                && packet.action() == EditorSettingsService.ManagementAction.EXPORT
                && this.importField != null) {
            this.importField.m_94144_(packet.detail());
        }
        this.status = Component.m_237110_(packet.successful()
                ? "screen.talent_editor.settings.result.success"
                : "screen.talent_editor.settings.result.failure", new Object[]{packet.detail()});
        this.statusColor = packet.successful() ? 0xFF77DD88 : 0xFFFF7777;
        // The client pack reload starts after the status is set and then replaces it with its own
        // progress messages.
        if (packet.successful()
                && packet.action() == EditorSettingsService.ManagementAction.IMPORT) {
            this.reloadImportedClientPack(packet.detail());
        }
    }

    private void run(EditorSettingsService.ManagementAction action) {
        if (this.busy()) {
            return;
        }
        // Set before sending so further clicks before the reply are ignored.
        this.managementPending = true;
        this.status = Component.m_237115_("screen.talent_editor.settings.working");
        this.statusColor = 0xFF7DCAD6;
        EditorNetwork.runManagementAction(action);
    }

    private void importSettings() {
        if (this.busy()) {
            return;
        }
        this.managementPending = true;
        this.status = Component.m_237115_("screen.talent_editor.settings.import_working");
        this.statusColor = 0xFF7DCAD6;
        // Only asks the server for a preview; the import itself goes through confirmImport. A
        // field that has not been built yet sends an empty path.
        EditorNetwork.previewImport(
                this.importField == null ? "" : this.importField.m_94155_());
    }

    void confirmImport(String frozen) {
        if (this.busy()) {
            return;
        }
        this.managementPending = true;
        // Unlike the other request methods, this leaves statusColor as it was.
        this.status = Component.m_237115_("screen.talent_editor.settings.import_working");
        EditorNetwork.importSettings(frozen);
    }

    private void saveSettings() {
        if (this.busy()) {
            return;
        }
        this.settingsPending = true;
        this.status = Component.m_237115_("screen.talent_editor.settings.saving");
        this.statusColor = 0xFF7DCAD6;
        // Sends all four values together, including the one the clicked button just changed.
        EditorNetwork.updateSettings(new EditorRuntimeSettings(this.automaticSynthesis, this.soundAudience,
                this.messageAudience, this.overlapPolicy));
    }

    private Component synthesisLabel() {
        return Component.m_237115_(this.automaticSynthesis
                ? "screen.talent_editor.settings.synthesis.auto"
                : "screen.talent_editor.settings.synthesis.manual");
    }

    private Component audienceLabel() {
        return Component.m_237115_(
                this.soundAudience == EditorRuntimeSettings.SynthesisSoundAudience.GLOBAL
                        ? "screen.talent_editor.settings.sound_audience.global"
                        : "screen.talent_editor.settings.sound_audience.personal");
    }

    private Component messageAudienceLabel() {
        return Component.m_237115_(
                this.messageAudience == EditorRuntimeSettings.SynthesisMessageAudience.GLOBAL
                        ? "screen.talent_editor.settings.message_audience.global"
                        : "screen.talent_editor.settings.message_audience.personal");
    }

    private Component overlapLabel() {
        return Component.m_237115_(
                this.overlapPolicy == EditorRuntimeSettings.SoundOverlapPolicy.QUEUE
                        ? "screen.talent_editor.settings.sound_overlap.queue"
                        : "screen.talent_editor.settings.sound_overlap.immediate");
    }

    /**
     * Makes the generated pack from an import active on the client and reloads resources, showing
     * each stage in the status line; detail is the server's import detail, repeated in those
     * messages.
     */
    private void reloadImportedClientPack(String detail) {
        if (this.f_96541_ == null) {
            return;
        }
        PackRepository repository = this.f_96541_.m_91099_();
        repository.m_10506_();
        // Prefers the exact id file/talent_editor_generated and falls back to the first id ending
        // in /talent_editor_generated.
        Optional<String> packId = repository.m_10514_().stream()
                .filter(id -> id.equals("file/talent_editor_generated"))
                .findFirst()
                .or(() -> repository.m_10514_().stream()
                        .filter(id -> id.endsWith("/talent_editor_generated"))
                        .findFirst());
        // If no id matched, or the id is not in m_10523_ and m_275855_ returns false for it, an
        // orange warning is shown and nothing is reloaded.
        if (packId.isEmpty()
                || (!repository.m_10523_().contains(packId.orElseThrow())
                        && !repository.m_275855_(packId.orElseThrow()))) {
            this.status = Component.m_237110_(
                    "screen.talent_editor.settings.import_no_client_pack", new Object[]{detail});
            this.statusColor = 0xFFFFAA55;
            return;
        }

        // Both option lists are rebuilt from the repository's m_10524_ packs, skipping any whose
        // m_10450_ is true; the second list gets only packs whose m_10443_().m_10489_() is false.
        this.f_96541_.f_91066_.f_92117_.clear();
        this.f_96541_.f_91066_.f_92118_.clear();
        for (Pack selected : repository.m_10524_()) {
            if (selected.m_10450_()) {
                continue;
            }
            this.f_96541_.f_91066_.f_92117_.add(selected.m_10446_());
            if (!selected.m_10443_().m_10489_()) {
                this.f_96541_.f_91066_.f_92118_.add(selected.m_10446_());
            }
        }
        // Options are written through m_92169_ before the reload starts.
        this.f_96541_.f_91066_.m_92169_();
        this.status = Component.m_237115_("screen.talent_editor.settings.import_reloading");
        this.statusColor = 0xFF7DCAD6;
        // The completion callback goes through the client's execute, so the status fields and the
        // requirement recheck are changed on the client thread rather than on the thread that
        // finished the reload.
        this.f_96541_.m_91391_().whenComplete((ignored, error) ->
                this.f_96541_.execute(() -> {
                    if (error == null) {
                        ClientPacketHandlers.recheckResourceRequirements();
                        this.status = Component.m_237110_(
                                "screen.talent_editor.settings.import_complete", new Object[]{detail});
                        this.statusColor = 0xFF77DD88;
                    } else {
                        // An error with no message shows its simple class name instead.
                        this.status = Component.m_237110_(
                                "screen.talent_editor.settings.import_reload_failed",
                                new Object[]{error.getMessage() == null
                                        ? error.getClass().getSimpleName()
                                        : error.getMessage()});
                        this.statusColor = 0xFFFFAA55;
                    }
                }));
    }

    private void returnHome() {
        // Leaving is refused while a reply is pending, and m_7379_ below goes through this same
        // check.
        if (this.busy()) {
            return;
        }
        if (this.f_96541_ == null) {
            return;
        }
        // Prefers the newest bootstrap from client state and falls back to the one this screen was
        // opened with.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        this.f_96541_.m_91152_(new EditorHomeScreen(latest == null ? this.bootstrap : latest));
    }

    /**
     * Routes closing through returnHome, so closing opens the home screen and is refused while
     * busy.
     */
    @Override
    public void m_7379_() {
        this.returnHome();
    }
}
