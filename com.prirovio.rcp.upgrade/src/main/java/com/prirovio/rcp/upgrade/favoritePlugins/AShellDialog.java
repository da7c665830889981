package com.prirovio.rcp.upgrade.favoritePlugins;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.aptana.editor.common.contentassist.ImageSelectWidget;
import com.aptana.portal.ui.eclipse36.dispatch.configurationProcessors.PluginsConfigurationProcessor;
import com.prirovio.core.auth.UserAuth;
import com.prirovio.ui.UiActivator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.epp.internal.mpc.ui.commands.MarketplaceWizardCommand;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.equinox.internal.p2.ui.sdk.InstallNewSoftwareHandler;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * All widget references, resources and selection state are instance fields, so the anonymous
 * listeners created in createClientArea, setConfirmButton and installPlugins read and change the
 * same object.
 */
public class AShellDialog {

	/**
	 * dialogType takes one of these values; createClientArea uses it only to pick a standard icon,
	 * and open skips the bottom button row for DIALOG_TYPE_INFORMATION_WITHOUTBUTTON, which falls
	 * into the default icon case and so also gets the info icon.
	 */
	public static final int DIALOG_TYPE_INFORMATION = 0;// 信息框

	public static final int DIALOG_TYPE_INFORMATION_WITHOUTBUTTON = 3;// 信息框

	public static final int DIALOG_TYPE_WARNING = 1;// 警告框

	public static final int DIALOG_TYPE_QUESTION = 2;// 问询框

	public static final int DIALOG_TYPE_ERROR = -1;// 错误框

	public static final int DIALOG_TYPE_TEXT_INPUT = 4;// 文本输入框

	public Shell parentShell = null;

	public Shell shell;// 窗体

	public Composite msgComposite;// 消息面板

	/**
	 * The four button composites stay null until setConfirmButton runs inside open; the Alt+E and
	 * Alt+M shortcuts in the shell key listener fire events on two of them.
	 */
	public Composite button_install_eclipse_Composite;

	public Composite button_install_eclipse_market_Composite;

	public Composite button_Cancel_Composite;

	public Composite button_ok_Composite;

	public Display display;

	// 对话框类型
	public int dialogType;

	public String initialContent;

	public String[] comboItems;

	// 对应图标
	public Image dialogTypeImage;

	// 背景底图
	public Image bgImage;

	// 背景色
	public Color bgColor;

	// 边线颜色
	public Color borderColor;

	// 对话框标题颜色
	public Color titleColor;

	// 内容说明颜色
	public Color descriptionLabelColor;

	public Color titleTextColor;

	// 对话框标题
	public String title;

	// 对话框内容说明
	public String message;

	// 标题字体
	public Font titleFont;

	// 内容说明
	public Font messageFont;

	// 文本输入框字体
	public Font inputTextFont;

	// 按钮字体
	public Font buttonFont;

	public Label imageLabel;

	public Text inputText;

	public Combo inputCombo;

	// 对话框默认宽高
	public Point defaultSize = new Point(700, 600);

	// 是否同意按钮
	public boolean isAccept = false;

	// 返回值
	public String returnValue;

	// 对话框类型图标大小
	public static final Point IMAGE_SIZE = new Point(48, 48);

	private MouseListener dragMouseListener;

	private MouseMoveListener dragMouseMoveListener;

	/**
	 * Drag state for bindDragMove: isDragging is set on mouse down over the title bar and cleared
	 * on mouse up, and dragStartX/dragStartY hold the press point in title bar coordinates.
	 */
	private boolean isDragging = false;

	private int dragStartX, dragStartY;

	private List<FavoriteBean> beanList = new ArrayList<FavoriteBean>();

	/**
	 * Rows are built here, before open, so open can measure the filled composite with computeSize;
	 * the shell is an application-modal child of whichever shell is active at construction time.
	 */
	public AShellDialog(Display display, String title, String message, int dialogType, String[] comboItems,
			String initialContent) {
		this.display = display;
		this.title = title;
		this.message = message;
		this.dialogType = dialogType;
		this.comboItems = comboItems;
		this.initialContent = initialContent;
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL);
		shell.setLayout(new FillLayout());
		shell.setFocus();
		createClientArea();
	}

	/**
	 * Creates resources, then one row per entry (name, description, checkbox, separator) placed
	 * with absolute coordinates on msgComposite, and finally the shell's keyboard shortcuts; the
	 * title bar and buttons are added later by open.
	 */
	private void createClientArea() {
		// 初始化
		borderColor = new Color(display, 215, 215, 215);
		// Colors and fonts are created for this display; close disposes bgColor and the four fonts
		// once the shell goes away.
		bgColor = new Color(display, 255, 255, 255);
		titleColor = new Color(display, 255, 148, 77);
		descriptionLabelColor = new Color(display, 255, 255, 232);
		titleTextColor = new Color(display, 245, 245, 245);
		messageFont = new Font(display, "微软雅黑", 10, SWT.NORMAL);
		titleFont = new Font(display, "微软雅黑", 11, SWT.BOLD);
		buttonFont = new Font(display, "微软雅黑", 9, SWT.NORMAL);
		inputTextFont = new Font(display, "微软雅黑", 9, SWT.BOLD);
		msgComposite = new Composite(shell, SWT.NONE);
		msgComposite.setBackground(bgColor);

		// 根据对话类型设置不同图标
		IconAndMessageDialog iconAndMessageDialog = new IconAndMessageDialog(shell) {
			// getImage must be implemented to instantiate the anonymous subclass; the instance
			// serves only as a source of the standard info, warning, question and error images.
			protected Image getImage() {
				return null;
			}
		};
		// The chosen image is never shown in a row; its bounds only size the name labels and fix
		// where the description column starts.
		Image iconImage = null;
		switch (dialogType) {
		case DIALOG_TYPE_INFORMATION:
			iconImage = iconAndMessageDialog.getInfoImage();
			break;
		case DIALOG_TYPE_WARNING:
			iconImage = iconAndMessageDialog.getWarningImage();
			break;
		case DIALOG_TYPE_QUESTION:
			iconImage = iconAndMessageDialog.getQuestionImage();
			break;
		case DIALOG_TYPE_TEXT_INPUT:
			iconImage = iconAndMessageDialog.getInfoImage();
			break;
		case DIALOG_TYPE_ERROR:
			iconImage = iconAndMessageDialog.getErrorImage();
			break;
		default:
			iconImage = iconAndMessageDialog.getInfoImage();
			break;
		}

		// Each FavoriteBean supplies a display name, a description and the list of feature ids
		// that installing it covers.
		List<FavoriteBean> installList = InstallJsonService.getInstallDetailsList();

		// 根据配置生成插件列表
		List<String> installedList = getInstalledList();
		// Installed root ids are reduced to bare feature ids: "org.x.feature.group" becomes
		// "org.x", and ids without that suffix are dropped, so they can be matched against the
		// bean's feature names.
		List<String> realNameList = new ArrayList<String>();
		for(int i =0;i<installedList.size();i++){
			if(installedList.get(i).endsWith(".feature.group")){
				realNameList.add(installedList.get(i).replace(".feature.group", "").trim());
			}
			
		}
		// Row i is placed at y = (i + 2) * 60 - 30, so the first row sits at 90 and each next one
		// 60 pixels lower, below the 35-pixel title bar and the 35-pixel message strip that
		// setTitleBar adds.
		for (int i = 0; i < installList.size(); i++) {
			FavoriteBean fBean = installList.get(i);
			
			Label nameLabel = new Label(msgComposite, SWT.NONE);

			// For a 32-pixel icon the name label is 92 by 32 pixels at x = 20, and the description
			// below starts at x = 32 + 80 = 112.
			nameLabel.setSize(iconImage.getBounds().width + 60, iconImage.getBounds().height);

			nameLabel.setBackground(bgColor);
			nameLabel.setLocation(20, (i + 2) * 60 - 30);

			nameLabel.setText(fBean.getName());

			Label messageLabel = new Label(msgComposite, SWT.NONE);
			messageLabel.setText(fBean.getDescription());
			messageLabel.setFont(messageFont);
			messageLabel.setBackground(bgColor);
			messageLabel.setLocation(iconImage.getBounds().width + 80, (i + 2) * 60 - 30);
			messageLabel.pack();
			messageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			// The checkbox sits at x = 600, 10 pixels above the row's text, e.g. y = 80 for the
			// first row.
			final Button button = new Button(msgComposite, SWT.CHECK);
			button.setSize(80, 30);
			button.setLocation(600, (i + 2) * 60 - 10 - 30);
			button.setBackground(bgColor);
			button.setText("选择");
			
			// An entry counts as installed only when every one of its feature ids is among the
			// installed ids; an entry with an empty feature list also matches, because containsAll
			// of an empty list is true.
			if(realNameList.containsAll(fBean.getFeatureNames())){
				button.setText("已安装");
				button.setEnabled(false);
			}
			// Entries with these two exact names are always shown as installed and cannot be
			// checked, whatever the installed feature list says.
			if(fBean.getName().equals("emmet")){
				button.setText("已安装");
				button.setEnabled(false);
			}
			if(fBean.getName().equals("语法验证器")){
				button.setText("已安装");
				button.setEnabled(false);
			}

			// A 450 by 3 pixel bar in the border color sits 2 pixels below the description label,
			// using the label's packed height.
			Label fillTextBar = new Label(msgComposite, SWT.NULL);
			fillTextBar.setBackground(borderColor);
			fillTextBar.setSize(450, 3);
			fillTextBar.setLocation(messageLabel.getLocation().x,
					messageLabel.getLocation().y + messageLabel.getSize().y + 2);
			button.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// 判断是否选中之后
					if (button.getSelection()) {
						// Checking adds the bean and unchecking removes its first equal
						// occurrence, so toggling keeps at most one copy per entry.
						beanList.add(fBean);
					} else {
						beanList.remove(fBean);
					}
					// Key events go to the focused control, and the shortcut listener is
					// registered on the shell, so focus is moved back to it after each click on a
					// checkbox.
					shell.forceFocus();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		shell.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				char c = e.character;
				// 取消
				boolean altPressed = e.stateMask == SWT.MOD3;
				if (c == SWT.ESC) {
					close();
				}
				// E
				boolean keyMatches = (c == 'E' || c == 'e');
				if (altPressed && keyMatches) {
					// Firing SWT.MouseUp with an empty Event runs the same mouseUp handler that
					// setConfirmButton registered on the composite, which does not read the event
					// fields.
					button_install_eclipse_Composite.notifyListeners(SWT.MouseUp, new Event());
				}
				// M
				keyMatches = (c == 'M' || c == 'm');
				if (altPressed && keyMatches) {
					button_install_eclipse_market_Composite.notifyListeners(SWT.MouseUp, new Event());
				}
				// C
				keyMatches = (c == 'C' || c == 'c');
				if (altPressed && keyMatches) {
					close();
				}
				// I
				keyMatches = (c == 'I' || c == 'i');
				if (altPressed && keyMatches) {
					// Same rule as the install button: with nothing checked only an information
					// box appears and the dialog stays open.
					if (beanList.size() == 0) {
						MessageDialog.openInformation(null, "信息", "请选择安装内容");
					} else {
						shell.close();
						installPlugins();
					}

				}

			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
	}

	/**
	 * 执行该方法打开对话框
	 */
	public void open(boolean isSynchronized) {
		// 定义返回值
		returnValue = "";
		Point minSize;

		minSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		// The shell keeps at least defaultSize; larger content adds margins, e.g. a measured size
		// of 720 by 580 gives width 730 and, since 580 + 50 = 630 exceeds 600, height 635.
		int width = minSize.x > defaultSize.x ? minSize.x + 10 : defaultSize.x;
		int height = (minSize.y + 50) > defaultSize.y ? minSize.y + 55 : defaultSize.y;

		// 设置当前窗体大小与位置
		shell.setSize(width, height);

		// Centers over the shell active when open runs: for active bounds x = 100, width 1300 and
		// dialog width 730 the dialog goes to x = 100 + 285 = 385.
		Rectangle rec = Display.getDefault().getActiveShell().getBounds();
		shell.setLocation(rec.x + (rec.width - width) / 2, rec.y + (rec.height - height) / 2);

		// 设置标题栏及其他

		setTitleBar();

		// 设置确认及取消按钮
		if (dialogType!=DIALOG_TYPE_INFORMATION_WITHOUTBUTTON) {
			// setTitleBar and setConfirmButton place their widgets from shell.getSize(), so both
			// depend on setSize having run above.
			setConfirmButton();
		}

		msgComposite.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.setBackground(borderColor);
				gc.setForeground(borderColor);
				Rectangle bound = msgComposite.getBounds();
				// Draws a line from the top-left corner down the left edge in the border color.
				gc.drawLine(0, 0, 1, bound.height);
			}
		});

		// Any disposal of the shell leads here, so close frees the fonts and background color also
		// when the shell is closed through the Close event below.
		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});

		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The default close is cancelled and the shell disposed directly, which fires the
				// dispose listener above.
				event.doit = false;
				shell.dispose();
			}
		});

		// 255 is full opacity.
		shell.setAlpha(255);

		// 打开窗体
		shell.open();
		// 窗体上移
		Point location = shell.getLocation();
		// The shell is moved 25 pixels above the centered position only after it is visible.
		shell.setLocation(location.x, location.y - 25);

		// 如果为同步执行，需要等窗体close后return结果
		if (isSynchronized) {

			// Synchronous mode blocks the caller in a nested event loop until the shell is
			// disposed by any close path.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

		} else {
			// Asynchronous mode returns at once and runs the same nested loop later from the UI
			// thread's async queue.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					while (!shell.isDisposed()) {
						if (!display.readAndDispatch()) {
							display.sleep();
						}
					}
				}
			});
		}

	}

	// 设置标题栏
	public void setTitleBar() {

		// 设置标题居中
		Label titleText = new Label(msgComposite, SWT.NONE);
		titleText.setBackground(titleTextColor);
		titleText.setText(title);
		titleText.setFont(titleFont);
		titleText.pack();
		titleText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The title is centered over the shell width, e.g. a 120-pixel label in a 700-pixel shell
		// starts at x = 290, 7 pixels from the top.
		titleText.setLocation((shell.getSize().x - titleText.getSize().x) / 2, 7);

		// 标题栏面板
		Composite titleBar = new Composite(msgComposite, SWT.NONE);
		titleBar.setBackground(titleTextColor);
		// The title bar spans the full shell width and is 35 pixels high; the message strip below
		// it starts at y = 35 with the same height.
		titleBar.setSize(shell.getSize().x, 35);
		titleBar.setLocation(0, 0);

		// 标题提示消息
		Label msgLabel = new Label(msgComposite, SWT.CENTER);
		msgLabel.setFont(messageFont);
		msgLabel.setText(this.message);
		msgLabel.setSize(shell.getSize().x, 35);
		msgLabel.setLocation(0, 35);

		Image closeImage = UiActivator.getImage("icons/theme/close.png");
		ImageSelectWidget imageSelectWidget = new ImageSelectWidget(titleBar,closeImage);
		// The close icon is placed 25 pixels from the title bar's right edge at its own image
		// size, and clicking it calls close.
		imageSelectWidget.setBounds(shell.getSize().x-25, 5, closeImage.getImageData().width, closeImage.getImageData().height);
		imageSelectWidget.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		// Only the title bar composite starts a drag; the title text and message labels have no
		// drag listeners.
		bindDragMove(titleBar);
	}

	/**
	 * Moves the shell by the pointer's offset from the press point: a press at (100, 10) and a
	 * move to (130, 15) shift the shell by (30, 5), which puts the pointer back at (100, 10) in
	 * title bar coordinates, so the next move again yields only the new delta.
	 */
	private void bindDragMove(Composite titleBarComposite) {
		dragMouseListener = new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				isDragging = false;
			}

			@Override
			public void mouseDown(MouseEvent e) {
				isDragging = true;
				dragStartX = e.x;
				dragStartY = e.y;
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

		};
		dragMouseMoveListener = new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				if (isDragging) {
					Point location = shell.getLocation();
					shell.setLocation(location.x + e.x - dragStartX, location.y + e.y - dragStartY);
				}
			}
		};
		titleBarComposite.addMouseListener(dragMouseListener);
		titleBarComposite.addMouseMoveListener(dragMouseMoveListener);
	}

	// 设置确认及取消按钮
	public void setConfirmButton() {
		// Buttons are laid out from the current shell size, 40 pixels above the bottom: for a
		// width of 700 the two Eclipse buttons sit at x = 10 and 195 (175 wide, 10 apart), install
		// at 520 and cancel at 610, each 80 wide.
		Point size = shell.getSize();

		// 创建确认及取消按钮面板
		button_ok_Composite = new Composite(msgComposite, SWT.NONE);

		button_Cancel_Composite = new Composite(msgComposite, SWT.NONE);
		button_install_eclipse_Composite = new Composite(msgComposite, SWT.NONE);
		button_install_eclipse_market_Composite = new Composite(msgComposite, SWT.NONE);

		Label ok_btn = new Label(button_ok_Composite, SWT.NONE);
		Label unaccepted_btn = new Label(button_Cancel_Composite, SWT.NONE);
		Label install_eclipse_btn = new Label(button_install_eclipse_Composite, SWT.NONE);
		Label install_eclipse_market_btn = new Label(button_install_eclipse_market_Composite, SWT.NONE);

		// Each button shows hover_color on enter, hover and release, down_color while pressed, and
		// returns to the title color on exit.
		final Color normal_color = titleColor;
		final Color hover_color = new Color(display, 79, 200, 211);
		final Color down_color = new Color(display, 241, 120, 57);

		// 划条
		Label fillTextBar = new Label(msgComposite, SWT.NULL);
		fillTextBar.setBackground(borderColor);
		fillTextBar.setSize(size.x, 2);
		fillTextBar.setLocation(0, size.y - 45);

		button_install_eclipse_Composite.setSize(175, 30);
		button_install_eclipse_Composite.setLayout(new FormLayout());
		button_install_eclipse_Composite.setBackground(titleColor);
		button_install_eclipse_Composite.setLocation(10, size.y - 40);

		install_eclipse_btn.setFont(titleFont);
		install_eclipse_btn.setForeground(titleTextColor);
		install_eclipse_btn.setBackground(titleColor);
		install_eclipse_btn.setText("手动安装Eclipse插件(E)");
		install_eclipse_btn.pack();
		install_eclipse_btn.setLocation((175 - install_eclipse_btn.getSize().x) / 2, 5);

		// The label is stored under "btn" so the shared listeners can recolor the label together
		// with its composite.
		button_install_eclipse_Composite.setData("btn", install_eclipse_btn);
		button_install_eclipse_Composite.setData("inRange", "false");

		button_install_eclipse_market_Composite.setSize(175, 30);
		button_install_eclipse_market_Composite.setLayout(new FormLayout());
		button_install_eclipse_market_Composite.setBackground(titleColor);
		button_install_eclipse_market_Composite.setLocation(195, size.y - 40);

		install_eclipse_market_btn.setFont(titleFont);
		install_eclipse_market_btn.setForeground(titleTextColor);
		install_eclipse_market_btn.setBackground(titleColor);
		install_eclipse_market_btn.setText("浏览Eclipse插件市场(M)");
		install_eclipse_market_btn.pack();
		install_eclipse_market_btn.setLocation((175 - install_eclipse_market_btn.getSize().x) / 2, 5);

		button_install_eclipse_market_Composite.setData("btn", install_eclipse_market_btn);
		button_install_eclipse_market_Composite.setData("inRange", "false");

		// 取消按钮面板
		button_Cancel_Composite.setSize(80, 30);
		button_Cancel_Composite.setLayout(new FormLayout());

		button_Cancel_Composite.setBackground(titleColor);

		button_Cancel_Composite.setLocation(size.x - 90, size.y - 40);

		unaccepted_btn.setFont(titleFont);
		unaccepted_btn.setForeground(titleTextColor);
		unaccepted_btn.setBackground(titleColor);
		unaccepted_btn.setText("取 消(C)");
		unaccepted_btn.pack();
		// Labels are centered in their composite, e.g. a 50-pixel label in an 80-pixel panel
		// starts at x = 15.
		unaccepted_btn.setLocation((80 - unaccepted_btn.getSize().x) / 2, 5);

		button_Cancel_Composite.setData("btn", unaccepted_btn);
		button_Cancel_Composite.setData("inRange", "false");

		// 安装按钮面板
		button_ok_Composite.setSize(80, 30);
		button_ok_Composite.setLayout(new FormLayout());

		button_ok_Composite.setBackground(titleColor);

		button_ok_Composite.setLocation(size.x - 180, size.y - 40);

		ok_btn.setFont(titleFont);
		ok_btn.setForeground(titleTextColor);
		ok_btn.setBackground(titleColor);
		ok_btn.setText("安装(I)");
		ok_btn.pack();
		ok_btn.setLocation((80 - ok_btn.getSize().x) / 2, 5);

		button_ok_Composite.setData("btn", ok_btn);
		button_ok_Composite.setData("inRange", "false");

		// 取消按钮事件监听
		MouseListener cancelMouseListener = new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				Label label = (Label) (button_Cancel_Composite.getData("btn"));
				button_Cancel_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
				// shell.close goes through the Close listener set in open, which disposes the
				// shell and so runs close.
				shell.close();
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Label label = (Label) (button_Cancel_Composite.getData("btn"));
				button_Cancel_Composite.setBackground(down_color);
				label.setBackground(down_color);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}
		};

		MouseTrackListener cancelMouseTrackListener = new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
				Label label = (Label) (button_Cancel_Composite.getData("btn"));
				button_Cancel_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				Label label = (Label) (button_Cancel_Composite.getData("btn"));
				button_Cancel_Composite.setBackground(normal_color);
				label.setBackground(normal_color);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				Label label = (Label) (button_Cancel_Composite.getData("btn"));
				button_Cancel_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}
		};

		// 手动安装Eclipse插件按钮事件监听
		MouseListener installEclipseMouseListener = new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_Composite.getData("btn"));
				button_install_eclipse_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
				// The dialog is closed before the p2 Install New Software handler opens, so the
				// two modal windows are not shown together.
				AShellDialog.this.shell.close();
				InstallNewSoftwareHandler ih = new InstallNewSoftwareHandler();
				ih.execute(null);
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_Composite.getData("btn"));
				button_install_eclipse_Composite.setBackground(down_color);
				label.setBackground(down_color);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		};

		MouseTrackListener installEclipseMouseTrackListener = new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_Composite.getData("btn"));
				button_install_eclipse_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_Composite.getData("btn"));
				button_install_eclipse_Composite.setBackground(normal_color);
				label.setBackground(normal_color);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_Composite.getData("btn"));
				button_install_eclipse_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}
		};
		// 浏览Eclipse插件市场按钮事件监听
		MouseListener installEclipseMarketMouseListener = new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_market_Composite.getData("btn"));
				button_install_eclipse_market_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
				AShellDialog.this.shell.close();

				// The Eclipse Marketplace wizard command is run with a null execution event; a
				// failure is only printed.
				MarketplaceWizardCommand mpc = new MarketplaceWizardCommand();
				try {
					mpc.execute(null);
				} catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_market_Composite.getData("btn"));
				button_install_eclipse_market_Composite.setBackground(down_color);
				label.setBackground(down_color);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		};

		MouseTrackListener installEclipseMarketMouseTrackListener = new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_market_Composite.getData("btn"));
				button_install_eclipse_market_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_market_Composite.getData("btn"));
				button_install_eclipse_market_Composite.setBackground(normal_color);
				label.setBackground(normal_color);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				Label label = (Label) (button_install_eclipse_market_Composite.getData("btn"));
				button_install_eclipse_market_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}
		};

		// 安装按钮事件监听
		MouseListener okMouseListener = new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				Label label = (Label) (button_ok_Composite.getData("btn"));
				button_ok_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
				// With no checked entries an information box appears and the dialog stays open;
				// otherwise the shell closes first and the install job starts.
				if (beanList.size() == 0) {
					MessageDialog.openInformation(null, "信息", "请选择安装内容");
				} else {
					shell.close();
					installPlugins();
				}

			}

			@Override
			public void mouseDown(MouseEvent e) {
				Label label = (Label) (button_ok_Composite.getData("btn"));
				button_ok_Composite.setBackground(down_color);
				label.setBackground(down_color);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}
		};

		MouseTrackListener okMouseTrackListener = new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
				Label label = (Label) (button_ok_Composite.getData("btn"));
				button_ok_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				Label label = (Label) (button_ok_Composite.getData("btn"));
				button_ok_Composite.setBackground(normal_color);
				label.setBackground(normal_color);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				Label label = (Label) (button_ok_Composite.getData("btn"));
				button_ok_Composite.setBackground(hover_color);
				label.setBackground(hover_color);
			}
		};

		// Each listener is registered on both the composite and its label, so pointer actions over
		// either part of a button give the same result.
		button_Cancel_Composite.addMouseTrackListener(cancelMouseTrackListener);
		unaccepted_btn.addMouseTrackListener(cancelMouseTrackListener);
		button_Cancel_Composite.addMouseListener(cancelMouseListener);
		unaccepted_btn.addMouseListener(cancelMouseListener);

		button_install_eclipse_Composite.addMouseTrackListener(installEclipseMouseTrackListener);
		install_eclipse_btn.addMouseTrackListener(installEclipseMouseTrackListener);
		button_install_eclipse_Composite.addMouseListener(installEclipseMouseListener);
		install_eclipse_btn.addMouseListener(installEclipseMouseListener);

		button_install_eclipse_market_Composite.addMouseTrackListener(installEclipseMarketMouseTrackListener);
		install_eclipse_market_btn.addMouseTrackListener(installEclipseMarketMouseTrackListener);
		button_install_eclipse_market_Composite.addMouseListener(installEclipseMarketMouseListener);
		install_eclipse_market_btn.addMouseListener(installEclipseMarketMouseListener);

		button_ok_Composite.addMouseTrackListener(okMouseTrackListener);
		ok_btn.addMouseTrackListener(okMouseTrackListener);
		button_ok_Composite.addMouseListener(okMouseListener);
		ok_btn.addMouseListener(okMouseListener);
	}

	/**
	 * Each resource is disposed only if it exists and is not yet disposed, so repeated calls from
	 * the close icon, shortcuts and dispose listener do no harm.
	 */
	public void close() {
		if (this.dialogTypeImage != null && this.dialogTypeImage.isDisposed() == false) {
			this.dialogTypeImage.dispose();
		}
		if (this.bgColor != null && this.bgColor.isDisposed() == false) {
			this.bgColor.dispose();
		}
		if (this.messageFont != null && this.messageFont.isDisposed() == false) {
			this.messageFont.dispose();
		}
		if (this.titleFont != null && this.titleFont.isDisposed() == false) {
			this.titleFont.dispose();
		}
		if (this.buttonFont != null && this.buttonFont.isDisposed() == false) {
			this.buttonFont.dispose();
		}
		if (this.inputTextFont != null && this.inputTextFont.isDisposed() == false) {
			this.inputTextFont.dispose();
		}
		if (this.shell != null && this.shell.isDisposed() == false) {
			this.shell.close();
			// close fires the Close listener, which disposes the shell; dispose then runs only if
			// the shell is still alive.
			this.shell.dispose();
		}

	}

	public boolean isAccept() {
		return isAccept;
	}

	/**
	 * open resets returnValue to an empty string.
	 */
	public String getValue() {
		return returnValue;
	}

	public Shell getShell() {
		return this.shell;
	}

	/**
	 * 获取已安装插件
	 */
	private List<String> getInstalledList() {

		// Returns installed root feature ids as reported by PluginsConfigurationProcessor;
		// createClientArea keeps only the ones ending in ".feature.group".
		return new PluginsConfigurationProcessor().getInstalledRootFeatures();
	}

	/**
	 * Collects feature names that failed during the install job; the failure prompt lists them and
	 * passes the list to stillInstallPlugins on retry.
	 */
	private List<String> errorList = new ArrayList<String>();

	/**
	 * Runs inside a progress dialog whose runnable only schedules a user Job, so the dialog
	 * returns quickly and the installs, the network probes and the final prompt happen on the job
	 * thread and then the UI thread.
	 */
	private void installPlugins() {
		String site = "https://update.vendor.example/test/plugin/";
		// Returns without installing when the update site string is blank.
		if (!StringUtil.isNotBlank(site)) {
			return;
		}
		IRunnableWithProgress ipp = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				Job installJob = new Job("安装插件...") {
					@Override
					public IStatus run(final IProgressMonitor jobMonitor) {
						int totalWork = 3;
						jobMonitor.beginTask("install", totalWork);
						jobMonitor.worked(1);
						PluginsConfigurationProcessor pluginsConfigurationProcessor = new PluginsConfigurationProcessor();
						jobMonitor.worked(2);

						// Every feature of every checked entry is handled in turn; a failure of
						// one feature is recorded and the loop moves on to the next.
						for (int j = 0; j < beanList.size(); j++) {
							FavoriteBean fb = beanList.get(j);
							for (int i = 0; i < fb.getFeatureNames().size(); i++) {
								String featureName = fb.getFeatureNames().get(i);

								jobMonitor.setTaskName(featureName);
								try {
									// Before each feature the site's site.xml is requested as a
									// reachability check, with 500 ms connect and read timeouts so
									// an unreachable server fails fast.
									URL siteXmlUrl = new URL("https://update.vendor.example/test/plugin//site.xml");
									HttpURLConnection connection = (HttpURLConnection) siteXmlUrl.openConnection();
									connection.setReadTimeout(500);
									connection.setConnectTimeout(500);
									// When a user is logged in, the username is sent as a cookie
									// with the probe.
									if (StringUtil.isNotBlank(UserAuth.getUsername())) {
										connection.addRequestProperty("cookie", "username=" + UserAuth.getUsername() + ";");
									}
									connection.connect();
									int code = connection.getResponseCode();
									connection.disconnect();
									// Only an HTTP 200 answer leads to installCommon; any other
									// code records the feature as failed without installing it.
									if (code == HttpURLConnection.HTTP_OK) {
										pluginsConfigurationProcessor.installCommon(
												"https://update.vendor.example/test/plugin/", featureName, "", jobMonitor);
									} else {
										errorList.add(featureName);
									}
									// Cancellation is checked only after a feature finishes, so a
									// started install runs to its end before the job returns
									// CANCEL_STATUS.
									if (jobMonitor.isCanceled())
										return Status.CANCEL_STATUS;

								} catch (Exception e) {
									// Errors from the probe or from installCommon are logged and
									// the feature is recorded as failed.
									IdeLog.logError(UiActivator.getDefault(), featureName + " " + e);
									e.printStackTrace();
									errorList.add(featureName);
								}
							}
						}
						jobMonitor.worked(3);
						jobMonitor.done();
						// With failures the user gets a prompt listing them one per line;
						// otherwise the standard p2 prompt to apply changes or restart is shown.
						if (errorList.size() > 0) {
							final StringBuilder sb = new StringBuilder();
							for (int n = 0; n < errorList.size(); n++) {
								sb.append(errorList.get(n)).append("\n");
							}
							// Widgets may only be used on the UI thread, so the prompt is posted
							// there, and it is skipped when the workbench is already shutting
							// down.
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (PlatformUI.getWorkbench().isClosing())
										return;
									int retCode = RestartDialog.promptForRestart(ProvUI.getDefaultParentShell(),
											sb.toString() + " \n" + "\n" + "以上插件连接服务异常 ，" + "是否重新安装以上插件？", true);
									// In this prompt the restart code means retry: only the failed
									// features are passed to stillInstallPlugins, while the apply
									// code applies what was installed.
									if (retCode == ApplyProfileChangesDialog.PROFILE_APPLYCHANGES) {
										applyProfileChanges();
									} else if (retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
										stillInstallPlugins(errorList);
									}
								}
							});

						} else {
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (PlatformUI.getWorkbench().isClosing())
										return;
									int retCode = ApplyProfileChangesDialog
											.promptForRestart(ProvUI.getDefaultParentShell(), true);
									if (retCode == ApplyProfileChangesDialog.PROFILE_APPLYCHANGES) {
										applyProfileChanges();
									} else if (retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
										PlatformUI.getWorkbench().restart();
									}
								}
							});
						}

						return Status.OK_STATUS;
					}
				};
				// setUser makes the job a user job in the platform progress UI.
				installJob.setUser(true);
				installJob.schedule();
			}
		};
		try {
			// Fork and cancel are both true; the runnable returns right after scheduling, so this
			// call does not wait for the installs.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, ipp);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 提示插件服务异常依旧安装
	 */
	private void stillInstallPlugins(final List<String> pendingList) {
		// Failures of this round go into a fresh list, so each retry works only on what failed in
		// the previous round: pending [a, b, c] with b failing leads to a next round of [b].
		final List <String> failedList = new ArrayList<String>();
		IRunnableWithProgress ipp = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				Job installJob = new Job("安装插件") {
					@Override
					public IStatus run(final IProgressMonitor jobMonitor) {
						int totalWork = 3;
						jobMonitor.beginTask("install", totalWork);
						jobMonitor.worked(1);
						PluginsConfigurationProcessor pluginsConfigurationProcessor = new PluginsConfigurationProcessor();
						jobMonitor.worked(2);
						

						// Same probe and install per feature as installPlugins, but over plain
						// feature names and without the username cookie.
						for (int i = 0; i < pendingList.size(); i++) {
							String featureName = pendingList.get(i);

							jobMonitor.setTaskName(featureName);
							try {
								URL siteXmlUrl = new URL("https://update.vendor.example/test/plugin//site.xml");
								HttpURLConnection connection = (HttpURLConnection) siteXmlUrl.openConnection();
								connection.setReadTimeout(500);
								connection.setConnectTimeout(500);
								connection.connect();
								int code = connection.getResponseCode();
								connection.disconnect();
								if (code == HttpURLConnection.HTTP_OK) {
									pluginsConfigurationProcessor.installCommon(
											"https://update.vendor.example/test/plugin/", featureName, "", jobMonitor);
								} else {
									failedList.add(featureName);
								}
								if (jobMonitor.isCanceled())
									return Status.CANCEL_STATUS;

							} catch (Exception e) {
								IdeLog.logError(UiActivator.getDefault(), featureName + " " + e);
								e.printStackTrace();
								failedList.add(featureName);
							}
						}

						jobMonitor.worked(3);
						jobMonitor.done();
						// On failures the prompt can start another round through a recursive call
						// with failedList, repeated as long as the user keeps choosing retry.
						if (failedList.size() > 0) {
							final StringBuilder sb = new StringBuilder();
							for (int n = 0; n < failedList.size(); n++) {
								sb.append(failedList.get(n)).append("\n");
							}
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (PlatformUI.getWorkbench().isClosing())
										return;
									int retCode = RestartDialog.promptForRestart(ProvUI.getDefaultParentShell(),
											sb.toString() + "以上插件连接服务异常 \n" + " \n " + "是否重新安装以上插件？", true);
									if (retCode == ApplyProfileChangesDialog.PROFILE_APPLYCHANGES) {
										applyProfileChanges();
									} else if (retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
										stillInstallPlugins(failedList);
									}
								}
							});

						} else {
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
									if (PlatformUI.getWorkbench().isClosing())
										return;
									int retCode = ApplyProfileChangesDialog
											.promptForRestart(ProvUI.getDefaultParentShell(), true);
									if (retCode == ApplyProfileChangesDialog.PROFILE_APPLYCHANGES) {
										applyProfileChanges();
									} else if (retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
										PlatformUI.getWorkbench().restart();
									}
								}
							});
						}

						return Status.OK_STATUS;
					}
				};
				installJob.setUser(true);
				installJob.schedule();
			}
		};
		try {
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, ipp);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Applies the installed p2 profile to the running system through the Configurator service,
	 * without a restart.
	 */
	void applyProfileChanges() {
		Configurator configurator = (Configurator) ServiceHelper.getService(ProvUIActivator.getContext(),
				Configurator.class.getName());
		try {
			configurator.applyConfiguration();
		} catch (IOException e) {
			// An I/O failure is reported through the p2 UI error handling, logged and shown
			// blocking.
			ProvUI.handleException(e, ProvUIMessages.ProvUI_ErrorDuringApplyConfig, StatusManager.LOG | StatusManager.BLOCK);
		} catch (IllegalStateException e) {
			// An IllegalStateException means the changes cannot be applied now; it becomes a
			// warning status that is logged and shown blocking.
			IStatus illegalApplyStatus = new Status(IStatus.WARNING, "org.eclipse.equinox.p2.ui", 0,
					ProvUIMessages.ProvisioningOperationRunner_CannotApplyChanges, e);
			ProvUI.reportStatus(illegalApplyStatus, StatusManager.LOG | StatusManager.BLOCK);
		}
	}
}
