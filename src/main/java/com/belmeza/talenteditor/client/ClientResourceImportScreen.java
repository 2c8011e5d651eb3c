/*
 * Lets the player copy a texture or sound file from disk into a managed client resource pack, then
 * enable that pack and reload resources so the new asset can be used. The buttons built in m_7856_
 * call importOnly, enableAndReloadPack and refreshAudit. Each of these writes a status component
 * and calls updateWidgets, which locks the controls while an asynchronous reload is running. A
 * static set records imported resources across screen instances until a reload succeeds. With a
 * chooser callback, the third button imports, reloads and then passes the imported location to the
 * callback; with a configured item id, each import also binds an item icon.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.ClientResourceStatusPacket;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public final class ClientResourceImportScreen extends EditorScreen {
	/**
	 * Keys have the form "KIND:resource", so one path imported as both texture and sound counts
	 * twice. Because the set is static, the pending count survives closing and reopening the
	 * screen until a reload succeeds.
	 */
	private static final Set<String> PENDING_RESOURCES = new LinkedHashSet<>();
	private final Screen parent;
	private final ResourceLocation configuredItemId;
	private final int configuredItemModelData;
	private ManagedClientResourcePack pack;
	private ManagedClientResourcePack.ImportKind kind = ManagedClientResourcePack.ImportKind.TEXTURE;
	private ManagedClientResourcePack.AuditResult audit;
	private String sourceValue = "";
	private String resourceValue = "example:textures/talent_icons/1.png";
	private boolean stream;
	/**
	 * Set before the asynchronous reload starts and cleared in its completion handler; while it is
	 * true, importing and leaving the screen are ignored and every control is disabled.
	 */
	private boolean reloading;
	/**
	 * Snapshot of the pending count taken when the reload starts; the completion message needs it
	 * because the set is cleared before that message is built.
	 */
	private int reloadingCount;
	private EditBox sourceField;
	private EditBox resourceField;
	private Button kindButton;
	private Button streamButton;
	private Button importButton;
	private Button reloadButton;
	private Button auditButton;
	private Consumer<ResourceLocation> chooseImported;
	private ResourceLocation lastImported;
	/**
	 * Set only by the import-and-use path, so a plain reload never triggers chooseImported.
	 */
	private boolean useAfterReload;
	private Component status = Component.m_237119_();
	private int statusColor = 0xFF9AAFC4;

	public ClientResourceImportScreen(final Screen parent) {
		this(parent, null, 0);
	}

	/**
	 * Chooser mode: the third button becomes import-and-use, and updateWidgets keeps the kind
	 * toggle disabled.
	 */
	ClientResourceImportScreen(final Screen parent, final Consumer<ResourceLocation> chooseImported) {
		this(parent);
		this.chooseImported = chooseImported;
	}

	/**
	 * A configured item forces texture mode and derives the default target from the item id; for
	 * example, mod:ruby gives mod:textures/item/ruby.png.
	 */
	public ClientResourceImportScreen(final Screen parent,
			final ResourceLocation configuredItemId, final int customModelData) {
		super(Component.m_237115_("screen.talent_editor.resource_import.title"));
		this.parent = parent;
		this.configuredItemId = configuredItemId;
		this.configuredItemModelData = customModelData;
		if (configuredItemId != null) {
			kind = ManagedClientResourcePack.ImportKind.TEXTURE;
			resourceValue = configuredItemId.m_135827_() + ":textures/item/"
					+ configuredItemId.m_135815_() + ".png";
		}
	}

	@Override
	protected void m_7856_() {
		// The pack and the first audit are created only once, so running this method again
		// rebuilds the widgets but keeps the same pack. The field contents survive through
		// sourceValue and resourceValue, which the responders keep current.
		if (pack == null) {
			pack = new ManagedClientResourcePack(f_96541_.f_91069_.toPath());
		}
		if (audit == null) {
			audit = pack.audit();
		}
		// The layout is at most 680 wide with 16 pixels of margin on each side; a 400-wide screen
		// gives width 368, x 16 and half 181.
		final int width = Math.min(680, this.f_96543_ - 32);
		final int x = (this.f_96543_ - width) / 2;
		final int gap = 6;
		final int half = (width - gap) / 2;
		kindButton = m_142416_(EditorWidgets.button(kindLabel(), button -> toggleKind())
				.m_252987_(x, 34, half, 20).m_253136_());
		streamButton = m_142416_(EditorWidgets.button(streamLabel(), button -> {
			stream = !stream;
			button.m_93666_(streamLabel());
		}).m_252987_(x + half + gap, 34, width - half - gap, 20).m_253136_());
		sourceField = field(x, 72, width, sourceValue, 2048, value -> sourceValue = value);
		sourceField.m_257771_(Component.m_237115_("screen.talent_editor.resource_import.source_hint"));
		resourceField = field(x, 110, width, resourceValue, 256, value -> resourceValue = value);
		resourceField.m_257771_(resourceHint());
		// Three buttons share the row; with width 368, third is 118 and the last button takes the
		// remainder, 368 - 2*124 = 120.
		final int third = (width - gap * 2) / 3;
		importButton = m_142416_(EditorWidgets.button(
				Component.m_237115_("screen.talent_editor.resource_import.import_only"),
				button -> importOnly()).m_252987_(x, 140, third, 20).m_253136_());
		reloadButton = m_142416_(EditorWidgets.button(reloadLabel(), button ->
				enableAndReloadPack()).m_252987_(x + third + gap, 140, third, 20).m_253136_());
		auditButton = m_142416_(EditorWidgets.button(
				chooseImported == null
						? Component.m_237115_("screen.talent_editor.resource_import.audit")
						: EditorDefinitionScreen.tr("import_use"), button -> {
			if (chooseImported == null) {
				refreshAudit();
				return;
			}
			// Cleared so that only a successful importOnly during this click sets it; a failed
			// import therefore never starts the reload.
			lastImported = null;
			importOnly();
			if (lastImported != null) {
				useAfterReload = true;
				enableAndReloadPack();
			}
		})
				.m_252987_(x + (third + gap) * 2, 140, width - (third + gap) * 2, 20)
				.m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button ->
						returnParent()).m_252987_(this.f_96543_ / 2 - 55, this.f_96544_ - 28, 110, 20)
				.m_253136_());
		// updateWidgets returns early while kindButton is null, so calls made before this method
		// has run do nothing.
		updateWidgets();
	}

	private EditBox field(final int x, final int y, final int width, final String value,
			final int maximum, final Consumer<String> responder) {
		final EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
		field.m_94199_(maximum);
		field.m_94144_(value);
		field.m_94151_(responder);
		m_142416_(field);
		return field;
	}

	@Override
	public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
			final float partialTick) {
		m_280273_(graphics);
		final int width = Math.min(680, this.f_96543_ - 32);
		final int x = (this.f_96543_ - width) / 2;
		// Math.max keeps the panel at least 1 pixel tall on very short windows.
		EditorTheme.panel(graphics, x - 7, 24, width + 14, Math.max(1, this.f_96544_ - 60));
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
		label(graphics, x, 61, "source");
		label(graphics, x, 99, kind == ManagedClientResourcePack.ImportKind.TEXTURE
				? "texture_id" : "sound_id");
		final int y = 171;
		final Component auditText;
		final int auditColor;
		// The audit line uses the success color only when nothing is missing or changed; an
		// invalid audit shows its detail, and a null audit shows an empty argument.
		if (audit != null && audit.valid()) {
			auditText = Component.m_237110_("screen.talent_editor.resource_import.audit_result",
					audit.total(), audit.missing(), audit.changed());
			auditColor = audit.missing() == 0 && audit.changed() == 0 ? 0xFF77DD88 : 0xFFFFAA55;
		} else {
			auditText = Component.m_237110_("screen.talent_editor.resource_import.audit_invalid",
					audit == null ? "" : audit.detail());
			auditColor = 0xFFFF7777;
		}
		graphics.m_280056_(this.f_96547_,
				this.f_96547_.m_92834_(auditText.getString(), width), x, y, auditColor, false);
		final ClientResourceStatusPacket serverStatus = ClientEditorState.resourceStatus();
		// Shows available resources out of all statuses and the missing count, and appends a
		// truncated marker when the requirement list reports truncation.
		final Component serverText = serverStatus == null
				? Component.m_237115_("screen.talent_editor.resource_import.server_unknown")
				: Component.m_237110_("screen.talent_editor.resource_import.server_result",
						serverStatus.availableCount(), serverStatus.statuses().size(),
						serverStatus.missingCount(),
						ClientEditorState.resourceRequirements() != null
								&& ClientEditorState.resourceRequirements().truncated()
								? Component.m_237115_("screen.talent_editor.resource_import.server_truncated")
								: Component.m_237119_());
		final int serverColor = serverStatus != null && serverStatus.missingCount() == 0
				? 0xFF77DD88 : 0xFFFFAA55;
		graphics.m_280056_(this.f_96547_,
				this.f_96547_.m_92834_(serverText.getString(), width), x, y + 13,
				serverColor, false);
		graphics.m_280056_(this.f_96547_,
				this.f_96547_.m_92834_(Component.m_237110_("screen.talent_editor.resource_import.root",
						pack.root()).getString(), width), x, y + 26, 0xFF9AAFC4, false);
		// Windows at least 300 tall get the wrapped help text and a wrapped status; shorter
		// windows show only the status, cut to one line of the panel width.
		if (this.f_96544_ >= 300) {
			graphics.m_280554_(this.f_96547_,
					Component.m_237115_("screen.talent_editor.resource_import.help"),
					x, y + 44, width, 0xFF9AAFC4);
			if (!status.getString().isBlank()) {
				graphics.m_280554_(this.f_96547_, status, x, y + 74, width, statusColor);
			}
		} else if (!status.getString().isBlank()) {
			graphics.m_280056_(this.f_96547_,
					this.f_96547_.m_92834_(status.getString(), width), x, y + 39, statusColor, false);
		}
	}

	private void label(final GuiGraphics graphics, final int x, final int y, final String suffix) {
		graphics.m_280614_(this.f_96547_,
				Component.m_237115_("screen.talent_editor.resource_import." + suffix),
				x, y, 0xFFA0A0A0, false);
	}

	/**
	 * Only the two example targets are swapped, so an id the user typed survives the toggle; the
	 * old status is cleared because it referred to the other kind.
	 */
	private void toggleKind() {
		kind = kind == ManagedClientResourcePack.ImportKind.TEXTURE
				? ManagedClientResourcePack.ImportKind.SOUND
				: ManagedClientResourcePack.ImportKind.TEXTURE;
		if (kind == ManagedClientResourcePack.ImportKind.TEXTURE
				&& resourceValue.equals("example:talent.acquire")) {
			resourceValue = "example:textures/talent_icons/1.png";
		} else if (kind == ManagedClientResourcePack.ImportKind.SOUND
				&& resourceValue.equals("example:textures/talent_icons/1.png")) {
			resourceValue = "example:talent.acquire";
		}
		resourceField.m_94144_(resourceValue);
		resourceField.m_257771_(resourceHint());
		status = Component.m_237119_();
		updateWidgets();
	}

	private void importOnly() {
		if (reloading) {
			return;
		}
		lastImported = null;
		final String rawId = resourceField.m_94155_().strip();
		final ResourceLocation id = ResourceLocation.m_135820_(rawId);
		// Input without a colon is rejected even when it parses, so the namespace must always be
		// written out.
		if (id == null || !rawId.contains(":")) {
			setStatus("invalid_target", 0xFFFF7777, rawId);
			return;
		}
		final Path source;
		// Path.of throws InvalidPathException, a subclass of IllegalArgumentException, for
		// malformed paths; that case is reported as source_missing.
		try {
			final String rawSource = unquote(sourceField.m_94155_());
			source = Path.of(rawSource);
		} catch (final IllegalArgumentException exception) {
			setStatus("source_missing", 0xFFFF7777, sourceField.m_94155_());
			return;
		}
		final ManagedClientResourcePack.ImportResult result =
				pack.importFile(source, id, kind, stream);
		// The audit is refreshed whether or not the import succeeded, so the counts shown follow
		// the pack on disk.
		audit = pack.audit();
		if (!result.successful()) {
			// The failure code's enum name, in lowercase, selects the error translation key.
			setStatus(result.code().name().toLowerCase(), 0xFFFF7777, result.detail());
			updateWidgets();
			return;
		}
		final String pendingKey = kind.name() + ":" + result.resource();
		// The count is taken before the add: a new key raises it by one, while re-importing an
		// existing key leaves it unchanged. For example, 2 pending plus a new texture shows 3.
		final int pendingCount = PENDING_RESOURCES.size()
				+ (PENDING_RESOURCES.contains(pendingKey) ? 0 : 1);
		PENDING_RESOURCES.add(pendingKey);
		// If binding fails, the method returns before lastImported is set, so import-and-use does
		// not reload, although the key stays pending.
		if (configuredItemId != null) {
			final ManagedClientResourcePack.IconBindingResult binding =
					pack.bindConfiguredItemIcon(configuredItemId, configuredItemModelData,
							result.resource());
			if (!binding.successful()) {
				setStatus("item_icon_binding", 0xFFFF7777, binding.detail());
				updateWidgets();
				return;
			}
		}
		status = Component.m_237110_("screen.talent_editor.resource_import.imported",
				result.resource(), result.bytes(), shortHash(result.sha256()), pendingCount);
		lastImported = result.resource();
		statusColor = 0xFF77DD88;
		updateWidgets();
	}

	/**
	 * Rescans the repository and prefers the exact id "file/talent_editor_generated", falling back
	 * to any id ending in "/talent_editor_generated".
	 */
	private void enableAndReloadPack() {
		final PackRepository repository = f_96541_.m_91099_();
		repository.m_10506_();
		final Optional<String> packId = repository.m_10514_().stream()
				.filter(id -> id.equals("file/talent_editor_generated"))
				.findFirst()
				.or(() -> repository.m_10514_().stream()
						.filter(id -> id.endsWith("/talent_editor_generated"))
						.findFirst());
		// Because && binds tighter than ||, this fails when no id was found, or when the pack is
		// not already selected and m_275855_ returns false.
		if (packId.isEmpty()
				|| !repository.m_10523_().contains(packId.orElseThrow())
						&& !repository.m_275855_(packId.orElseThrow())) {
			setStatus("pack_unavailable", 0xFFFF7777, "talent_editor_generated");
			return;
		}
		// Rebuilds both option lists from the selected packs in order, skipping those where
		// m_10450_ is true. A pack goes into the second list only when m_10443_().m_10489_() is
		// false.
		f_96541_.f_91066_.f_92117_.clear();
		f_96541_.f_91066_.f_92118_.clear();
		for (final Pack selected : repository.m_10524_()) {
			if (selected.m_10450_()) {
				continue;
			}
			f_96541_.f_91066_.f_92117_.add(selected.m_10446_());
			if (!selected.m_10443_().m_10489_()) {
				f_96541_.f_91066_.f_92118_.add(selected.m_10446_());
			}
		}
		f_96541_.f_91066_.m_92169_();
		// reloading is set before updateWidgets so the controls are disabled at once.
		reloading = true;
		reloadingCount = PENDING_RESOURCES.size();
		updateWidgets();
		status = Component.m_237115_("screen.talent_editor.resource_import.reloading");
		statusColor = 0xFF7DCAD6;
		// The future can complete on another thread, so f_96541_.execute moves the handling onto
		// the client executor before any screen state is touched.
		f_96541_.m_91391_().whenComplete((ignored, error) -> f_96541_.execute(() -> {
			reloading = false;
			if (error == null) {
				// Only a successful reload clears the pending set, refreshes the audit and
				// rechecks the server's resource requirements.
				PENDING_RESOURCES.clear();
				audit = pack.audit();
				ClientPacketHandlers.recheckResourceRequirements();
				status = Component.m_237110_(
						"screen.talent_editor.resource_import.reload_complete", reloadingCount);
				statusColor = 0xFF77DD88;
				// The callback fires only while this screen is still current, so navigating away
				// during the reload cancels the hand-off.
				if (useAfterReload && lastImported != null && f_96541_.f_91080_ == this) {
					useAfterReload = false;
					chooseImported.accept(lastImported);
				}
			} else {
				// Uses the exception's class name when it carries no message.
				setStatus("reload_failed", 0xFFFF7777,
						error.getMessage() == null ? error.getClass().getSimpleName()
								: error.getMessage());
			}
			updateWidgets();
		}));
	}

	private void refreshAudit() {
		audit = pack.audit();
		status = Component.m_237115_("screen.talent_editor.resource_import.audit_refreshed");
		statusColor = audit.valid() && audit.missing() == 0 && audit.changed() == 0
				? 0xFF77DD88 : 0xFFFFAA55;
		updateWidgets();
	}

	/**
	 * Builds the key error.<suffix> with detail as its only argument; the caller decides whether
	 * to call updateWidgets.
	 */
	private void setStatus(final String suffix, final int color, final Object detail) {
		status = Component.m_237110_("screen.talent_editor.resource_import.error." + suffix,
				detail);
		statusColor = color;
	}

	/**
	 * The stream toggle is shown only for sounds. Reloading needs a valid audit that covers at
	 * least one file. The kind toggle stays locked in item and chooser modes, even when no reload
	 * is running.
	 */
	private void updateWidgets() {
		if (kindButton == null) {
			return;
		}
		kindButton.m_93666_(kindLabel());
		streamButton.m_93666_(streamLabel());
		streamButton.f_93623_ = kind == ManagedClientResourcePack.ImportKind.SOUND
				&& !reloading;
		streamButton.f_93624_ = kind == ManagedClientResourcePack.ImportKind.SOUND;
		importButton.f_93623_ = !reloading;
		reloadButton.m_93666_(reloadLabel());
		reloadButton.f_93623_ = !reloading && audit != null && audit.valid()
				&& audit.total() > 0;
		auditButton.f_93623_ = !reloading;
		sourceField.m_94186_(!reloading);
		resourceField.m_94186_(!reloading);
		kindButton.f_93623_ = !reloading;
		if (configuredItemId != null || chooseImported != null) {
			kindButton.f_93623_ = false;
		}
	}

	private Component kindLabel() {
		return Component.m_237115_("screen.talent_editor.resource_import.kind."
				+ kind.name().toLowerCase());
	}

	private Component streamLabel() {
		return Component.m_237110_("screen.talent_editor.resource_import.stream",
				Component.m_237115_("options." + (stream ? "on" : "off")));
	}

	private Component reloadLabel() {
		return Component.m_237110_("screen.talent_editor.resource_import.reload_pending",
				PENDING_RESOURCES.size());
	}

	private Component resourceHint() {
		return Component.m_237115_("screen.talent_editor.resource_import."
				+ (kind == ManagedClientResourcePack.ImportKind.TEXTURE
						? "texture_hint" : "sound_hint"));
	}

	/**
	 * Removes one surrounding pair of double quotes, so "\"C:\\a b.png\"" becomes C:\a b.png. A
	 * single lone quote is kept, and null becomes empty.
	 */
	private static String unquote(final String value) {
		final String result = value == null ? "" : value.strip();
		if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
			return result.substring(1, result.length() - 1);
		}
		return result;
	}

	private static String shortHash(final String hash) {
		return hash.length() <= 12 ? hash : hash.substring(0, 12);
	}

	/**
	 * Leaving is blocked during a reload, so the completion handler still finds this screen
	 * current; m_7379_ goes through here too.
	 */
	private void returnParent() {
		if (reloading) {
			return;
		}
		if (f_96541_ != null) {
			f_96541_.m_91152_(parent);
		}
	}

	@Override
	public void m_7379_() {
		returnParent();
	}
}
