/*
 * Builds the home screen as a tree of UI nodes: a full-screen background with two fixed colored
 * bands, then a scrolling centered column with a title, a StatusCard driven by the
 * ConnectionState, a MenuGridLevel1 of tappable MenuTiles, and FooterLinks with the app version
 * and two web links. Each composable opens a restart group, folds a change bit pair per parameter
 * into a flag word, then either emits its nodes or skips to the group end, and finally stores a
 * restart block that can run it again. Flag words from a parent are shifted and masked so each
 * child sees its own parameters' change bits. The six Action callbacks flow from HomeScreen
 * through the grid into single tiles, where each is wrapped in a remembered click action. Group
 * and node starts and ends must stay paired in emission order.
 */
package com.dradavia.coodiag.ui.screens.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dradavia.coodiag.R;
import com.dradavia.coodiag.core.state.ConnectionState;
import com.dradavia.coodiag.ui.theme.ColorKt;

import unnamed.Action;
import unnamed.ActionLambda;
import unnamed.Alignments;
import unnamed.Backgrounds;
import unnamed.BaseColors;
import unnamed.BaseModifier;
import unnamed.BoxLayout;
import unnamed.BoxPolicy;
import unnamed.ChangedFlags;
import unnamed.ColumnLayout;
import unnamed.ColumnPolicy;
import unnamed.ComposeSupport;
import unnamed.ComposerValues;
import unnamed.ContextLambda;
import unnamed.CornerShapes;
import unnamed.FailureResult;
import unnamed.FontFamilyValue;
import unnamed.HorizontalAlign;
import unnamed.IndexedRestartLambda;
import unnamed.LayoutSupport;
import unnamed.LocalsMap;
import unnamed.MenuTileRestartLambda;
import unnamed.ModifierSupport;
import unnamed.NodeFactory;
import unnamed.NodeOps;
import unnamed.NodeUpdater;
import unnamed.PlatformLocals;
import unnamed.ResourceStrings;
import unnamed.RestartScope;
import unnamed.RowLayout;
import unnamed.RowPolicy;
import unnamed.RowWeights;
import unnamed.Shapes;
import unnamed.Sizing;
import unnamed.SpacingArrangement;
import unnamed.StatusCardRestartLambda;
import unnamed.TextAlignment;
import unnamed.TextChecks;
import unnamed.TextComposable;
import unnamed.TextWeight;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UiModifier;
import unnamed.UnitSupport;
import unnamed.UnitValue;
import unnamed.VerticalAlign;
import unnamed.WeightModifier;

/**
 * Holds only static members; the one field is the shared font, so the screen keeps no state of its
 * own beyond what the composer remembers.
 */
public final class HomeScreenKt {

    /**
     * Font family handed to every text call in this class, so changing it restyles title, tiles,
     * status card and footer together.
     */
    private static final FontFamilyValue AppFont = FontFamilyValue.DEFAULT;

    /**
     * i carries caller change flags in three-bit slots, one per parameter in declaration order
     * starting at bit 1; i2 marks omitted parameters, bit 128 for serviceEnabled and bit 256 for
     * serviceInteractive, both of which then default to false.
     */
    public static final void HomeScreen(ConnectionState connectionState, Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, UiComposer composer, int i, int i2) {
        int i3;
        // The cast requires the concrete UiComposerImpl; any other UiComposer passed in fails with
        // ClassCastException.
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(2119581368);
        // A slot the caller left at zero means its change state is unknown, so the composer is
        // asked and the slot gets 4 (changed) or 2 (unchanged), shifted into place.
        // connectionState uses bits 1-3, onConnect bits 4-6 (32 or 16), onDiagnosis bits 7-9, and
        // so on up to serviceInteractive at bits 25-27.
        if ((i & 6) == 0) {
            i3 = i | (composerImpl.changedInstance(connectionState) ? 4 : 2);
        } else {
            i3 = i;
        }
        if ((i & 48) == 0) {
            i3 |= composerImpl.changedInstance(onConnect) ? 32 : 16;
        }
        if ((i & 384) == 0) {
            i3 |= composerImpl.changedInstance(onDiagnosis) ? 256 : 128;
        }
        if ((i & 3072) == 0) {
            i3 |= composerImpl.changedInstance(onReport) ? 2048 : 1024;
        }
        if ((i & 24576) == 0) {
            i3 |= composerImpl.changedInstance(onLiveData) ? 16384 : 8192;
        }
        if ((196608 & i) == 0) {
            i3 |= composerImpl.changedInstance(onService) ? 131072 : 65536;
        }
        if ((1572864 & i) == 0) {
            i3 |= composerImpl.changedInstance(onSettings) ? 1048576 : 524288;
        }
        // When the caller omitted serviceEnabled, its slot is filled with both bits (6 shifted,
        // giving 12582912) so no change check is made; the actual value is replaced with false
        // only once the body runs.
        int i4 = i2 & 128;
        if (i4 != 0) {
            i3 |= 12582912;
        } else if ((12582912 & i) == 0) {
            i3 |= composerImpl.changedFlag(serviceEnabled) ? 8388608 : 4194304;
        }
        int i5 = i2 & 256;
        if (i5 != 0) {
            i3 |= 100663296;
        } else if ((i & 100663296) == 0) {
            i3 |= composerImpl.changedFlag(serviceInteractive) ? 67108864 : 33554432;
        }
        // 38347923 keeps bit 0 plus the lower, unchanged bit of all nine slots, and the result
        // equals 38347922 only when every slot has that bit and bit 0 is clear. Example: if only
        // onReport changed, its slot holds 2048 (bit 11) instead of 1024 (bit 10), so bit 10 is
        // missing, the test is true and the body is emitted; otherwise skipToGroupEnd keeps the
        // previous output.
        if (composerImpl.shouldExecute(i3 & 1, (i3 & 38347923) != 38347922)) {
            // Defaults are applied inside the body, after the flags were built from the values as
            // passed.
            if (i4 != 0) {
                serviceEnabled = false;
            }
            if (i5 != 0) {
                serviceInteractive = false;
            }
            // The outer Box's measure policy, key hash, locals and materialized modifier are all
            // prepared before the node opens, then written into it by the setters below.
            BoxPolicy boxPolicy = BoxLayout.boxMeasurePolicy(Alignments.topStart, false);
            int keyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap locals = composerImpl.currentLocals();
            UiModifier boxModifier = ModifierSupport.materialize(composerImpl, Backgrounds.background(Sizing.fillMaxSize, BaseColors.backgroundColor, Shapes.rectangle));
            NodeFactory factory = NodeOps.constructor;
            // On the first pass getInserting is true and a new node is made from the factory; on
            // later passes the existing node is reused. This node stays open until the second
            // end(true) below.
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, boxPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, locals);
            NodeUpdater.setKeyHash(composerImpl, Integer.valueOf(keyHash), NodeOps.keyHashSetter);
            NodeUpdater.applyCallback(composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, boxModifier);
            // The two 48-unit blue bands are direct Box children, outside the scroll modifier, so
            // they stay at the top and bottom edges while the column scrolls.
            BoxLayout.box(Backgrounds.background(Sizing.height(Sizing.fillMaxWidth(ModifierSupport.aligned(Alignments.topCenter), 1.0f), 48.0f), ColorKt.getVespaBlue(), Shapes.rectangle), composerImpl, 0);
            BoxLayout.box(Backgrounds.background(Sizing.height(Sizing.fillMaxWidth(ModifierSupport.aligned(Alignments.bottomCenter), 1.0f), 48.0f), ColorKt.getVespaBlue(), Shapes.rectangle), composerImpl, 0);
            // The scroll state comes from rememberScrollState on this composer, so the scroll
            // position is tied to this spot in the composition.
            UiModifier scrollModifier = ModifierSupport.padding(ModifierSupport.verticalScroll(Sizing.fillMaxSize, ModifierSupport.rememberScrollState(composerImpl)), 24.0f, 0.0f, 2);
            HorizontalAlign centerHorizontally = Alignments.centerHorizontally;
            ColumnPolicy columnPolicy = ColumnLayout.columnPolicy(LayoutSupport.columnTop, centerHorizontally, composerImpl, 48);
            int columnKeyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap columnLocals = composerImpl.currentLocals();
            UiModifier columnModifier = ModifierSupport.materialize(composerImpl, scrollModifier);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, columnPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, columnLocals);
            // Same key hash and attach steps as for the outer Box, done through one helper call.
            ComposeSupport.setKeyHashAndApply(columnKeyHash, composerImpl, NodeOps.keyHashSetter, composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, columnModifier);
            // Vertical rhythm of the column: 66 units, title, subtitle, 20, status card, 38,
            // divider, grid, a weighted filler, footer, then 72 units at the bottom.
            UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 66.0f));
            String title = ResourceStrings.stringResource(R.string.home_title, composerImpl);
            long titleColor = ColorKt.getTextBlack();
            long titleSize = UnitSupport.sp(36);
            TextComposable.text(title, null, titleColor, titleSize, TextWeight.bold, AppFont, UnitSupport.sp(2), new TextAlignment(3), 0L, 0, false, 0, 0, null, composerImpl, 114844032, 0, 260650);
            TextComposable.text(ResourceStrings.stringResource(R.string.home_subtitle, composerImpl), null, ColorKt.getTextGrey(), UnitSupport.sp(15), TextWeight.medium, AppFont, UnitSupport.spDecimal(2.2d), new TextAlignment(3), 0L, 0, false, 0, 0, null, composerImpl, 114844032, 0, 260650);
            UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 20.0f));
            String str;
            // The two branches open replace groups with different keys so the composer can tell
            // which string resource was read; each closes with end(false) because it holds no
            // node.
            if (connectionState.getConnected()) {
                composerImpl.startReplaceGroup(957437693);
                str = ResourceStrings.stringResource(R.string.status_connected, composerImpl);
                composerImpl.end(false);
            } else {
                composerImpl.startReplaceGroup(957524121);
                str = ResourceStrings.stringResource(R.string.status_not_connected, composerImpl);
                composerImpl.end(false);
            }
            // The adapter name is passed only while connected; when disconnected an empty string
            // goes in, which StatusCard treats as blank, so the card stays 68 units high and shows
            // no name line.
            StatusCard(str, connectionState.getConnected() ? connectionState.getConnectedAdapterName() : "", connectionState.getConnected(), composerImpl, 0);
            UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 38.0f));
            DividerLine(composerImpl, 0);
            // Shifting right by 3 drops connectionState's slot so onConnect moves from bits 4-6 to
            // 1-3, the grid's first slot; 33554430 clears bit 0 and keeps bits 1-24, the grid's
            // eight slots. Example: onConnect changed gives 32, and 32 >> 3 = 4, the grid's
            // changed value. The final 0 means nothing is omitted, so the booleans resolved here
            // are passed through.
            MenuGridLevel1(onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, serviceEnabled, serviceInteractive, composerImpl, (i3 >> 3) & 33554430, 0);
            // The weighted spacer, with fill set, takes the column's leftover height, which pushes
            // the footer down when the content is shorter than the available space.
            UnitSupport.spacer(composerImpl, new WeightModifier(1.0f, true));
            FooterLinks(composerImpl, 0);
            UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 72.0f));
            // The first end closes the scrolling column's node and the second the outer Box's,
            // matching the two startReusableNode calls above.
            composerImpl.end(true);
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        // When a restart scope is returned, the stored block reruns HomeScreen with the original i
        // and i2 rather than the computed flags, so omitted booleans are defaulted again on the
        // rerun.
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            // Copied into new locals because a Java lambda may only capture effectively final
            // variables, and the two parameters may have been reassigned by the defaulting above.
            boolean enabled = serviceEnabled;
            boolean interactive = serviceInteractive;
            restartScope.updateBlock = (nextComposer, changed) -> homeScreenUpdate(connectionState, onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, enabled, interactive, i, i2, (UiComposer) nextComposer, (Integer) changed);
        }
    }

    /**
     * Emits a full-width column: two rows of two equally weighted tiles split by vertical
     * dividers, then a full-width service tile only when serviceEnabled, then a full-width
     * settings tile, with a horizontal divider after each row and tile. Slots run from onConnect
     * at bits 1-3 to serviceInteractive at bits 22-24; i2 bits 64 and 128 mark those two booleans
     * omitted, defaulting both to false.
     */
    private static final void MenuGridLevel1(Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, UiComposer composer, int i, int i2) {
        int i3;
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(-490079848);
        if ((i & 6) == 0) {
            i3 = i | (composerImpl.changedInstance(onConnect) ? 4 : 2);
        } else {
            i3 = i;
        }
        if ((i & 48) == 0) {
            i3 |= composerImpl.changedInstance(onDiagnosis) ? 32 : 16;
        }
        if ((i & 384) == 0) {
            i3 |= composerImpl.changedInstance(onReport) ? 256 : 128;
        }
        if ((i & 3072) == 0) {
            i3 |= composerImpl.changedInstance(onLiveData) ? 2048 : 1024;
        }
        if ((i & 24576) == 0) {
            i3 |= composerImpl.changedInstance(onService) ? 16384 : 8192;
        }
        if ((196608 & i) == 0) {
            i3 |= composerImpl.changedInstance(onSettings) ? 131072 : 65536;
        }
        int i4 = i2 & 64;
        if (i4 != 0) {
            i3 |= 1572864;
        } else if ((1572864 & i) == 0) {
            i3 |= composerImpl.changedFlag(serviceEnabled) ? 1048576 : 524288;
        }
        int i5 = i2 & 128;
        if (i5 != 0) {
            i3 |= 12582912;
        } else if ((12582912 & i) == 0) {
            i3 |= composerImpl.changedFlag(serviceInteractive) ? 8388608 : 4194304;
        }
        // 4793491 keeps bit 0 and the unchanged bit of the eight slots; the grid is re-emitted
        // unless all eight report unchanged and bit 0 is clear.
        if (composerImpl.shouldExecute(i3 & 1, (i3 & 4793491) != 4793490)) {
            if (i4 != 0) {
                serviceEnabled = false;
            }
            if (i5 != 0) {
                serviceInteractive = false;
            }
            HorizontalAlign start = Alignments.start;
            BaseModifier baseModifier = BaseModifier.INSTANCE;
            ColumnPolicy columnPolicy = ColumnLayout.columnPolicy(LayoutSupport.columnTop, start, composerImpl, 0);
            int keyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap locals = composerImpl.currentLocals();
            UiModifier columnModifier = ModifierSupport.materialize(composerImpl, Sizing.fillMaxWidth(baseModifier, 1.0f));
            NodeFactory factory = NodeOps.constructor;
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, columnPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, locals);
            NodeUpdater.setKeyHash(composerImpl, Integer.valueOf(keyHash), NodeOps.keyHashSetter);
            NodeUpdater.applyCallback(composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, columnModifier);
            // The first row's policy, key hash, locals and modifier are prepared before its node
            // opens, as for the enclosing column; the same factory instance serves every node
            // here.
            UiModifier firstRowWidth = Sizing.fillMaxWidth(baseModifier, 1.0f);
            SpacingArrangement rowStart = LayoutSupport.rowStart;
            VerticalAlign top = Alignments.top;
            RowPolicy firstRowPolicy = RowLayout.rowPolicy(rowStart, top, composerImpl, 0);
            int firstRowKeyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap firstRowLocals = composerImpl.currentLocals();
            UiModifier firstRowModifier = ModifierSupport.materialize(composerImpl, firstRowWidth);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, firstRowPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, firstRowLocals);
            ComposeSupport.setKeyHashAndApply(firstRowKeyHash, composerImpl, NodeOps.keyHashSetter, composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, firstRowModifier);
            // Shifting left by 12 moves onConnect's slot from bits 1-3 to bits 13-15, MenuTile's
            // onAction slot, and 57344 keeps only those bits, so the tile checks its other
            // parameters itself. i2 of 8 marks enabled as omitted, so this tile ends up enabled
            // even though false is passed.
            MenuTile(RowWeights.weight(1.0f), ResourceStrings.stringResource(R.string.menu_connect, composerImpl), ResourceStrings.stringResource(R.string.menu_connect_subtitle, composerImpl), false, onConnect, composerImpl, (i3 << 12) & 57344, 8);
            VerticalDividerLine(composerImpl, 0);
            // onDiagnosis sits at bits 4-6, so a left shift of 9 lands it on bits 13-15; onReport
            // and onLiveData below use shifts of 6 and 3 for the same reason.
            MenuTile(RowWeights.weight(1.0f), ResourceStrings.stringResource(R.string.menu_diagnosis, composerImpl), ResourceStrings.stringResource(R.string.menu_diagnosis_subtitle, composerImpl), false, onDiagnosis, composerImpl, (i3 << 9) & 57344, 8);
            // Closes the first row's node before the divider, so the divider is a child of the
            // outer column and not of the row.
            composerImpl.end(true);
            DividerLine(composerImpl, 0);
            UiModifier secondRowWidth = Sizing.fillMaxWidth(baseModifier, 1.0f);
            RowPolicy secondRowPolicy = RowLayout.rowPolicy(rowStart, top, composerImpl, 0);
            int secondRowKeyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap secondRowLocals = composerImpl.currentLocals();
            UiModifier secondRowModifier = ModifierSupport.materialize(composerImpl, secondRowWidth);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, secondRowPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, secondRowLocals);
            ComposeSupport.setKeyHashAndApply(secondRowKeyHash, composerImpl, NodeOps.keyHashSetter, composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, secondRowModifier);
            MenuTile(RowWeights.weight(1.0f), ResourceStrings.stringResource(R.string.menu_report, composerImpl), ResourceStrings.stringResource(R.string.menu_report_subtitle, composerImpl), false, onReport, composerImpl, (i3 << 6) & 57344, 8);
            VerticalDividerLine(composerImpl, 0);
            MenuTile(RowWeights.weight(1.0f), ResourceStrings.stringResource(R.string.menu_live_data, composerImpl), ResourceStrings.stringResource(R.string.menu_live_data_subtitle, composerImpl), false, onLiveData, composerImpl, (i3 << 3) & 57344, 8);
            composerImpl.end(true);
            DividerLine(composerImpl, 0);
            // The service tile is the one tile whose enabled argument takes effect, since its i2
            // is 0. Its flags: onService already at bits 13-15, serviceInteractive moved from bits
            // 22-24 to 10-12 (MenuTile's enabled slot) by shifting right 12 and masking with 7168,
            // and 6 in the modifier slot so that modifier is not checked. When serviceEnabled is
            // false, an empty group with another key keeps the end(false) below paired.
            if (serviceEnabled) {
                composerImpl.startReplaceGroup(600737326);
                MenuTile(Sizing.fillMaxWidth(baseModifier, 1.0f), ResourceStrings.stringResource(R.string.menu_service, composerImpl), ResourceStrings.stringResource(R.string.menu_service_subtitle_active, composerImpl), serviceInteractive, onService, composerImpl, ((i3 >> 12) & 7168) | 6 | (i3 & 57344), 0);
                DividerLine(composerImpl, 0);
            } else {
                composerImpl.startReplaceGroup(593107668);
            }
            composerImpl.end(false);
            // onSettings at bits 16-18 shifted right by 3 lands on bits 13-15; 6 again fixes the
            // modifier slot, and i2 of 8 leaves this tile enabled.
            MenuTile(Sizing.fillMaxWidth(baseModifier, 1.0f), ResourceStrings.stringResource(R.string.menu_settings, composerImpl), ResourceStrings.stringResource(R.string.menu_settings_subtitle, composerImpl), false, onSettings, composerImpl, ((i3 >> 3) & 57344) | 6, 8);
            DividerLine(composerImpl, 0);
            // Closes the grid's outer column node opened at the top of the body.
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            boolean enabled = serviceEnabled;
            boolean interactive = serviceInteractive;
            restartScope.updateBlock = (nextComposer, changed) -> menuGridUpdate(onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, enabled, interactive, i, i2, (UiComposer) nextComposer, (Integer) changed);
        }
    }

    /**
     * Draws a clickable tile 112 units tall with a centered label and subtitle. i2 bit 1 marks
     * modifier omitted, replaced by the base modifier, and bit 8 marks enabled omitted, replaced
     * by true. A disabled tile still renders, with greyer label and subtitle, and enabled is
     * handed to clickable.
     */
    private static final void MenuTile(UiModifier modifier, String label, String subtitle, boolean enabled, Action onAction, UiComposer composer, int i, int i2) {
        int i3;
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(1110251952);
        int i4 = i2 & 1;
        int i5 = i;
        if (i4 != 0) {
            i3 = i5 | 6;
        } else if ((i5 & 6) == 0) {
            i3 = i5 | (composerImpl.changed(modifier) ? 4 : 2);
        } else {
            i3 = i5;
        }
        if ((i5 & 48) == 0) {
            i3 |= composerImpl.changed(label) ? 32 : 16;
        }
        if ((i5 & 384) == 0) {
            i3 |= composerImpl.changed(subtitle) ? 256 : 128;
        }
        int i6 = i2 & 8;
        if (i6 != 0) {
            i3 |= 3072;
        } else if ((i5 & 3072) == 0) {
            i3 |= composerImpl.changedFlag(enabled) ? 2048 : 1024;
        }
        if ((i5 & 24576) == 0) {
            i3 |= composerImpl.changedInstance(onAction) ? 16384 : 8192;
        }
        // 9363 keeps bit 0 and the unchanged bit of the five slots; the tile is re-emitted if any
        // of modifier, label, subtitle, enabled or onAction may have changed.
        if (composerImpl.shouldExecute(i3 & 1, (i3 & 9363) != 9362)) {
            BaseModifier baseModifier = BaseModifier.INSTANCE;
            if (i4 != 0) {
                modifier = baseModifier;
            }
            if (i6 != 0) {
                enabled = true;
            }
            UiModifier tileModifier = Sizing.height(modifier, 112.0f);
            // The remembered click wrapper is rebuilt only when onAction's slot reads exactly
            // 16384 (4 shifted left 12, reported changed) or nothing is remembered yet; otherwise
            // the same ActionLambda instance is reused, keeping the input to clickable stable
            // between passes.
            boolean actionChanged = (i3 & 57344) == 16384;
            Object clickAction = composerImpl.rememberedValue();
            if (actionChanged || clickAction == ComposerValues.EMPTY) {
                ActionLambda actionLambda = new ActionLambda(onAction, 7);
                composerImpl.updateRememberedValue(actionLambda);
                clickAction = actionLambda;
            }
            UiModifier clickModifier = ModifierSupport.padding(LayoutSupport.clickable(tileModifier, enabled, null, (Action) clickAction, 14), 0.0f, 12.0f, 1);
            ColumnPolicy columnPolicy = ColumnLayout.columnPolicy(LayoutSupport.centered, Alignments.centerHorizontally, composerImpl, 54);
            int keyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap locals = composerImpl.currentLocals();
            UiModifier columnModifier = ModifierSupport.materialize(composerImpl, clickModifier);
            NodeFactory factory = NodeOps.constructor;
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, columnPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, locals);
            NodeUpdater.setKeyHash(composerImpl, Integer.valueOf(keyHash), NodeOps.keyHashSetter);
            NodeUpdater.applyCallback(composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, columnModifier);
            // Shifting right by 3 and masking with 14 moves label's slot from bits 4-6 to bits
            // 1-3, the text call's first slot, so the text gets the label's change state; the
            // subtitle does the same from bits 7-9 with a shift of 6.
            TextComposable.text(label, null, enabled ? ColorKt.getTextBlack() : ColorKt.getTextGrey(), UnitSupport.sp(20), TextWeight.medium, AppFont, UnitSupport.spDecimal(0.4d), new TextAlignment(3), 0L, 0, false, 0, 0, null, composerImpl, ((i3 >> 3) & 14) | 0x6d86000, 0, 260650);
            UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 8.0f));
            TextComposable.text(subtitle, null, enabled ? ColorKt.getTextGrey() : ColorKt.getLineGrey(), UnitSupport.sp(14), TextWeight.regular, AppFont, 0L, new TextAlignment(3), 0L, 0, false, 0, 0, null, composerImpl, ((i3 >> 6) & 14) | 0xd86000, 0, 260906);
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new MenuTileRestartLambda(modifier, label, subtitle, enabled, onAction, i, i2);
        }
    }

    /**
     * Shows a rounded grey card: a fixed status heading, then statusLabel in green when connected
     * or red when not, and, only when connected with a non-blank adapterName, a smaller grey name
     * line below it. The card height follows the same test: 82 units when connected with a name,
     * 68 otherwise. Example: connected with a blank name gives 68 and a single line.
     */
    private static final void StatusCard(String statusLabel, String adapterName, boolean connected, UiComposer composer, int i) {
        int i2;
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(-1769347572);
        if ((i & 6) == 0) {
            i2 = i | (composerImpl.changed(statusLabel) ? 4 : 2);
        } else {
            i2 = i;
        }
        if ((i & 48) == 0) {
            i2 |= composerImpl.changed(adapterName) ? 32 : 16;
        }
        if ((i & 384) == 0) {
            i2 |= composerImpl.changedFlag(connected) ? 256 : 128;
        }
        // 147 keeps bit 0 and the unchanged bit of the three slots for statusLabel, adapterName
        // and connected.
        if (composerImpl.shouldExecute(i2 & 1, (i2 & 147) != 146)) {
            UiModifier cardModifier = ModifierSupport.padding(Backgrounds.background(Sizing.height(Sizing.fillMaxWidth(BaseModifier.INSTANCE, 1.0f), connected && !TextChecks.isBlank(adapterName) ? 82.0f : 68.0f), ColorKt.getCardGrey(), CornerShapes.rounded(4.0f)), 22.0f, 0.0f, 2);
            SpacingArrangement rowStart = LayoutSupport.rowStart;
            VerticalAlign centerVertically = Alignments.centerVertically;
            RowPolicy rowPolicy = RowLayout.rowPolicy(rowStart, centerVertically, composerImpl, 48);
            int keyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap locals = composerImpl.currentLocals();
            UiModifier rowModifier = ModifierSupport.materialize(composerImpl, cardModifier);
            NodeFactory factory = NodeOps.constructor;
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, rowPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, locals);
            NodeUpdater.setKeyHash(composerImpl, Integer.valueOf(keyHash), NodeOps.keyHashSetter);
            NodeUpdater.applyCallback(composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, rowModifier);
            TextComposable.text(ResourceStrings.stringResource(R.string.status, composerImpl), null, ColorKt.getTextBlack(), UnitSupport.sp(16), TextWeight.medium, AppFont, UnitSupport.spDecimal(0.6d), null, 0L, 0, false, 0, 0, null, composerImpl, 114844032, 0, 261674);
            UnitSupport.spacer(composerImpl, Sizing.width(22.0f));
            HorizontalAlign start = Alignments.start;
            BaseModifier baseModifier = BaseModifier.INSTANCE;
            ColumnPolicy columnPolicy = ColumnLayout.columnPolicy(LayoutSupport.centered, start, composerImpl, 6);
            int columnKeyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap columnLocals = composerImpl.currentLocals();
            UiModifier columnModifier = ModifierSupport.materialize(composerImpl, baseModifier);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, columnPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, columnLocals);
            ComposeSupport.setKeyHashAndApply(columnKeyHash, composerImpl, NodeOps.keyHashSetter, composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, columnModifier);
            TextComposable.text(statusLabel, null, connected ? ColorKt.getSuccessGreen() : ColorKt.getErrorRed(), UnitSupport.sp(23), TextWeight.medium, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, (i2 & 14) | 0xd86000, 0, 261930);
            // Uses the same test as the height chosen for the card above; keep the two in step.
            // The empty branch opens its own replace group so the end(false) below stays paired.
            if (connected && !TextChecks.isBlank(adapterName)) {
                composerImpl.startReplaceGroup(1405943502);
                UnitSupport.spacer(composerImpl, Sizing.height(BaseModifier.INSTANCE, 4.0f));
                TextComposable.text(adapterName, null, ColorKt.getTextGrey(), UnitSupport.sp(13), TextWeight.regular, AppFont, UnitSupport.spDecimal(0.4d), null, 0L, 0, false, 0, 0, null, composerImpl, ((i2 >> 3) & 14) | 0x6d86180, 0, 261674);
            } else {
                composerImpl.startReplaceGroup(1400391836);
            }
            composerImpl.end(false);
            // The first end closes the inner column and the second the card's row node.
            composerImpl.end(true);
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new StatusCardRestartLambda(statusLabel, adapterName, connected, i, 0);
        }
    }

    /**
     * Reads the app's versionName from PackageManager once per Context and remembers it, shows it
     * prefixed with "V" when it is not blank, then a centered row of a powered-by label, a
     * clickable label, " & " and a second clickable label. Each click action is remembered per
     * Context.
     */
    private static final void FooterLinks(UiComposer composer, int i) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(-1608293660);
        // With no parameters the flags only carry bit 0: HomeScreen passes 0, leaving the choice
        // to the composer, while the restart path passes a value with bit 0 set, which always runs
        // the body.
        if (composerImpl.shouldExecute(i & 1, i != 0)) {
            Context context = (Context) composerImpl.consume(PlatformLocals.localContext);
            // Whether the Context changed decides if the remembered version is recomputed, so the
            // package lookup is not repeated on every pass.
            boolean contextChanged = composerImpl.changed(context);
            Object versionName = composerImpl.rememberedValue();
            if (contextChanged || versionName == ComposerValues.EMPTY) {
                try {
                    // A null versionName becomes an empty string; any Throwable, such as
                    // PackageManager.NameNotFoundException, is caught and wrapped so the step
                    // below can still store a String.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    if (versionName == null) {
                        versionName = "";
                    }
                } catch (Throwable th) {
                    versionName = new FailureResult(th);
                }
                // A failed package lookup leaves the version line hidden
                if (versionName instanceof FailureResult) {
                    versionName = "";
                }
                composerImpl.updateRememberedValue((String) versionName);
            }
            String str = (String) versionName;
            BaseModifier baseModifier = BaseModifier.INSTANCE;
            UiModifier fullWidth = Sizing.fillMaxWidth(baseModifier, 1.0f);
            HorizontalAlign centerHorizontally = Alignments.centerHorizontally;
            ColumnPolicy columnPolicy = ColumnLayout.columnPolicy(LayoutSupport.columnTop, centerHorizontally, composerImpl, 48);
            NodeFactory factory = NodeOps.constructor;
            int keyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap locals = composerImpl.currentLocals();
            UiModifier columnModifier = ModifierSupport.materialize(composerImpl, fullWidth);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, columnPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, locals);
            NodeUpdater.setKeyHash(composerImpl, Integer.valueOf(keyHash), NodeOps.keyHashSetter);
            NodeUpdater.applyCallback(composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, columnModifier);
            // A blank version skips both the version text and its 7-unit spacer, inside an empty
            // replace group with a different key.
            if (!TextChecks.isBlank(str)) {
                composerImpl.startReplaceGroup(-1863556932);
                TextComposable.text("V".concat(str), Sizing.fillMaxWidth(baseModifier, 1.0f), ColorKt.getTextGrey(), UnitSupport.sp(13), TextWeight.regular, AppFont, UnitSupport.spDecimal(0.5d), new TextAlignment(3), 0L, 0, false, 0, 0, null, composerImpl, 114844080, 0, 260648);
                UnitSupport.spacer(composerImpl, Sizing.height(baseModifier, 7.0f));
            } else {
                composerImpl.startReplaceGroup(-1873706456);
            }
            composerImpl.end(false);
            VerticalAlign centerVertically = Alignments.centerVertically;
            RowPolicy rowPolicy = RowLayout.rowPolicy(LayoutSupport.centered, centerVertically, composerImpl, 54);
            int rowKeyHash = Long.hashCode(composerImpl.getCompositeKeyHashCode());
            LocalsMap rowLocals = composerImpl.currentLocals();
            UiModifier rowModifier = ModifierSupport.materialize(composerImpl, baseModifier);
            composerImpl.startReusableNode();
            if (composerImpl.getInserting()) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, NodeOps.measurePolicySetter, rowPolicy);
            NodeUpdater.set(composerImpl, NodeOps.localsSetter, rowLocals);
            ComposeSupport.setKeyHashAndApply(rowKeyHash, composerImpl, NodeOps.keyHashSetter, composerImpl, NodeOps.attachCallback);
            NodeUpdater.set(composerImpl, NodeOps.modifierSetter, rowModifier);
            String poweredBy = ResourceStrings.stringResource(R.string.footer_powered_by, composerImpl);
            // The trailing space from concat keeps the powered-by label apart from the first
            // clickable label.
            TextComposable.text(ComposeSupport.concat(poweredBy, " "), null, ColorKt.getTextGrey(), UnitSupport.sp(14), TextWeight.regular, AppFont, UnitSupport.spDecimal(0.6d), null, 0L, 0, false, 0, 0, null, composerImpl, 114844032, 0, 261674);
            String primaryLabel = ResourceStrings.stringResource(R.string.footer_dradavia, composerImpl);
            long primaryColor = ColorKt.getTextBlack();
            long primarySize = UnitSupport.sp(14);
            // rememberedValue takes no key, so each remembered action is found by its position
            // among the remember calls in this group; keep the version lookup and the two link
            // blocks in this order.
            boolean primaryChanged = composerImpl.changedInstance(context);
            Object primaryAction = composerImpl.rememberedValue();
            if (primaryChanged || primaryAction == ComposerValues.EMPTY) {
                ContextLambda primaryLambda = new ContextLambda(context, 1);
                composerImpl.updateRememberedValue(primaryLambda);
                primaryAction = primaryLambda;
            }
            TextComposable.text(primaryLabel, LayoutSupport.clickable(baseModifier, false, null, (Action) primaryAction, 15), primaryColor, primarySize, TextWeight.medium, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 14180736, 0, 261928);
            TextComposable.text(" & ", null, ColorKt.getTextBlack(), UnitSupport.sp(14), TextWeight.regular, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 14180742, 0, 261930);
            String secondaryLabel = ResourceStrings.stringResource(R.string.footer_dradavia_usa, composerImpl);
            long secondaryColor = ColorKt.getTextBlack();
            long secondarySize = UnitSupport.sp(14);
            boolean secondaryChanged = composerImpl.changedInstance(context);
            Object secondaryAction = composerImpl.rememberedValue();
            if (secondaryChanged || secondaryAction == ComposerValues.EMPTY) {
                ContextLambda secondaryLambda = new ContextLambda(context, 2);
                composerImpl.updateRememberedValue(secondaryLambda);
                secondaryAction = secondaryLambda;
            }
            TextComposable.text(secondaryLabel, LayoutSupport.clickable(baseModifier, false, null, (Action) secondaryAction, 15), secondaryColor, secondarySize, TextWeight.medium, AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 14180736, 0, 261928);
            // Closes the link row and then the footer column, matching the two startReusableNode
            // calls.
            composerImpl.end(true);
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new IndexedRestartLambda(i, 5);
        }
    }

    /**
     * Draws a line one unit wide and 112 units tall, the same as MenuTile's fixed height, so it
     * spans a whole grid row between two tiles.
     */
    private static final void VerticalDividerLine(UiComposer composer, int i) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(-920087715);
        if (composerImpl.shouldExecute(i & 1, i != 0)) {
            BoxLayout.box(Backgrounds.background(Sizing.height(Sizing.width(1.0f), 112.0f), ColorKt.getLineGrey(), Shapes.rectangle), composerImpl, 6);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new IndexedRestartLambda(i, 6);
        }
    }

    /**
     * Draws a full-width rule one unit high in the line grey; HomeScreen places one under the
     * status card and the grid one after each row and full-width tile.
     */
    private static final void DividerLine(UiComposer composer, int i) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        composerImpl.startRestartGroup(2023914163);
        if (composerImpl.shouldExecute(i & 1, i != 0)) {
            BoxLayout.box(Backgrounds.background(Sizing.height(Sizing.fillMaxWidth(BaseModifier.INSTANCE, 1.0f), 1.0f), ColorKt.getLineGrey(), Shapes.rectangle), composerImpl, 6);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope restartScope = composerImpl.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new IndexedRestartLambda(i, 4);
        }
    }

    /**
     * Public entry the HomeScreen restart block calls; it hands every argument to
     * homeScreenRecompose.
     */
    public static UnitValue homeScreenUpdate(ConnectionState connectionState, Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, int i, int i2, UiComposer composer, int changed) {
        return homeScreenRecompose(connectionState, onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, serviceEnabled, serviceInteractive, i, i2, composer, changed);
    }

    /**
     * Reruns HomeScreen with the captured flags plus bit 0, passed through ChangedFlags.update,
     * and with the original i2, so omitted booleans are defaulted again. Bit 0 is part of
     * HomeScreen's skip test, so the rerun emits its body whenever that bit survives
     * ChangedFlags.update.
     */
    private static final UnitValue homeScreenRecompose(ConnectionState connectionState, Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, int i, int i2, UiComposer composer, int changed) {
        HomeScreen(connectionState, onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, serviceEnabled, serviceInteractive, composer, ChangedFlags.update(i | 1), i2);
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry the grid's restart block calls; it hands every argument to
     * menuGridLevel1Recompose.
     */
    public static UnitValue menuGridUpdate(Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, int i, int i2, UiComposer composer, int changed) {
        return menuGridLevel1Recompose(onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, serviceEnabled, serviceInteractive, i, i2, composer, changed);
    }

    /**
     * Reruns the grid with bit 0 added to its captured flags and its original default mask, the
     * same pattern as the HomeScreen rerun.
     */
    private static final UnitValue menuGridLevel1Recompose(Action onConnect, Action onDiagnosis, Action onReport, Action onLiveData, Action onService, Action onSettings, boolean serviceEnabled, boolean serviceInteractive, int i, int i2, UiComposer composer, int changed) {
        MenuGridLevel1(onConnect, onDiagnosis, onReport, onLiveData, onService, onSettings, serviceEnabled, serviceInteractive, composer, ChangedFlags.update(i | 1), i2);
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry for rerunning a tile; it hands every argument to menuTileBody.
     */
    public static UnitValue menuTileUpdate(UiModifier modifier, String label, String subtitle, boolean enabled, Action onAction, int i, int i2, UiComposer composer, int changed) {
        return menuTileBody(modifier, label, subtitle, enabled, onAction, i, i2, composer, changed);
    }

    /**
     * Reruns MenuTile with bit 0 added to its flags and the original i2, so an omitted modifier or
     * enabled is defaulted again.
     */
    private static final UnitValue menuTileBody(UiModifier modifier, String label, String subtitle, boolean enabled, Action onAction, int i, int i2, UiComposer composer, int changed) {
        MenuTile(modifier, label, subtitle, enabled, onAction, composer, ChangedFlags.update(i | 1), i2);
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry for rerunning a status card; it hands every argument to statusCardBody.
     */
    public static UnitValue statusCardUpdate(String statusLabel, String adapterName, boolean connected, int i, UiComposer composer, int changed) {
        return statusCardBody(statusLabel, adapterName, connected, i, composer, changed);
    }

    /**
     * StatusCard has no default mask, so only the flags, with bit 0 added, are passed back.
     */
    private static final UnitValue statusCardBody(String statusLabel, String adapterName, boolean connected, int i, UiComposer composer, int changed) {
        StatusCard(statusLabel, adapterName, connected, composer, ChangedFlags.update(i | 1));
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry for rerunning the footer; it hands its arguments to footerLinksBody.
     */
    public static UnitValue footerLinksUpdate(int i, UiComposer composer, int changed) {
        return footerLinksBody(i, composer, changed);
    }

    /**
     * Bit 0 added here makes FooterLinks' run check true, so the footer body is emitted on the
     * rerun.
     */
    private static final UnitValue footerLinksBody(int i, UiComposer composer, int changed) {
        FooterLinks(composer, ChangedFlags.update(i | 1));
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry for rerunning the horizontal rule; it hands its arguments to dividerLineBody.
     */
    public static UnitValue dividerLineUpdate(int i, UiComposer composer, int changed) {
        return dividerLineBody(i, composer, changed);
    }

    /**
     * Adds bit 0 so DividerLine's run check, which tests the flags for nonzero, passes on the
     * rerun.
     */
    private static final UnitValue dividerLineBody(int i, UiComposer composer, int changed) {
        DividerLine(composer, ChangedFlags.update(i | 1));
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry for rerunning the vertical rule; it hands its arguments to
     * verticalDividerLineBody.
     */
    public static UnitValue verticalDividerLineUpdate(int i, UiComposer composer, int changed) {
        return verticalDividerLineBody(i, composer, changed);
    }

    /**
     * Adds bit 0 so VerticalDividerLine's run check passes on the rerun.
     */
    private static final UnitValue verticalDividerLineBody(int i, UiComposer composer, int changed) {
        VerticalDividerLine(composer, ChangedFlags.update(i | 1));
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry that runs a callback and returns the unit value, so a plain Action can be used
     * where a result is expected.
     */
    public static UnitValue invokeTileAction(Action action) {
        return invokeAction(action);
    }

    /**
     * The action is invoked directly; a null action fails here with NullPointerException.
     */
    private static final UnitValue invokeAction(Action action) {
        action.invoke();
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry that opens the first fixed web address from the given Context.
     */
    public static UnitValue launchPrimaryWebsite(Context context) {
        return openPrimaryWebsite(context);
    }

    /**
     * Builds an ACTION_VIEW intent for the fixed address and starts it from the given Context.
     */
    private static final UnitValue openPrimaryWebsite(Context context) {
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor-one.example")));
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry that opens the second fixed web address from the given Context.
     */
    public static UnitValue launchSecondaryWebsite(Context context) {
        return openSecondaryWebsite(context);
    }

    /**
     * Same as the first link, with the second fixed address.
     */
    private static final UnitValue openSecondaryWebsite(Context context) {
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor-two.example")));
        return UnitValue.INSTANCE;
    }
}
