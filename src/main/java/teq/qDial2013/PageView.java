/*
 * Shows one page as a vertical column: an optional title above a scroll view whose absolute layout
 * holds one ContactPhotoView tile per contact, placed on a square grid. The constructor builds the
 * views and then registers listeners on the PageData, so setting changes, additions and removals
 * update tiles, layout, scrolling and cached data. In ordering mode a touch drag moves a tile
 * freely, reorders the PageData list as its centre crosses cells and scrolls near the edges; on
 * release every tile snaps back to the grid. SettingsChanged rebinds the page from the phone book
 * after the photo preference changed.
 */
package teq.qDial2013;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PageView extends LinearLayout {
	private PageData pageData;
	private TextView txtTitle;
	private TeqVerticalScrollView scrollView;
	private AbsoluteLayout iconArea;
	/**
	 * When true, PageSelected rebuilds the tiles; Populate resets it.
	 */
	private boolean needRepopulate = false;
	/**
	 * Touch point inside the tile at ACTION_DOWN, kept so that the same point of the tile stays
	 * under the finger while dragging.
	 */
	private int dragOffX = 0;
	private int dragOffY = 0;
	/**
	 * Tile being dragged; RearrangeContactViews skips it so it is not pulled back to its cell
	 * while the finger moves it.
	 */
	private ContactPhotoView draggingContact = null;
	/**
	 * Set by the photo-preference listener and consumed by SettingsChanged.
	 */
	private boolean recentSettingsChanged = false;
	
	public PageData GetPageData(){
		return pageData;
	}
	public QDialActivity GetQDialActivity(){
		return (QDialActivity) super.getContext();
	}
	public PageView(QDialActivity context, PageData data) {
		super(context);
		this.pageData = data;
		
		// BuildView has to run before the listeners below, since they use iconArea and txtTitle,
		// which it creates.
		this.BuildView();
		
		pageData.SetOnPageNameChangedListener(new Runnable() {
			public void run() {
				// The name setter can be called from any thread, so the title change is posted to
				// the UI thread.
				GetQDialActivity().runOnUiThread(new Runnable() {
					public void run(){
						PageView.this.txtTitle.setText(PageView.this.getPageName());
				     }
				});
			}
		});
		
		pageData.SetOnColumnNoChangedListener(new Runnable() {
			public void run() {
				// Each tile rearranges itself for the new column width, then every tile moves,
				// animated, to its new cell.
				for (int i = 0; i < iconArea.getChildCount(); i++)
				{
			        if (iconArea.getChildAt(i) instanceof ContactPhotoView) {
			        	((ContactPhotoView)iconArea.getChildAt(i)).Rearrange();
			        }
				}
				RearrangeContactViews(true);
			}
		});
		
		pageData.SetOnDisplayContactNameOnPhotoChangedListener(new Runnable() {
			public void run() {
				for (int i = 0; i < iconArea.getChildCount(); i++)
				{
			        if (iconArea.getChildAt(i) instanceof ContactPhotoView) {
			        	((ContactPhotoView)iconArea.getChildAt(i)).Rearrange();
			        }
				}
			}
		});

		pageData.SetOnDisplayLastDialOnPhotoChangedListener(new Runnable() {
			public void run() {
				for (int i = 0; i < iconArea.getChildCount(); i++)
				{
			        if (iconArea.getChildAt(i) instanceof ContactPhotoView) {
			        	((ContactPhotoView)iconArea.getChildAt(i)).Rearrange();
			        }
				}
			}
		});

		pageData.SetOnIncludeFacebookContactNumberChangedListener(new Runnable() {
			public void run() {
				// Phone numbers are reread on a new thread per change, off the UI thread.
				Thread t = new Thread(new Runnable(){
		            @Override
					public void run() {
		        		for (int i=0; i < PageView.this.GetPageData().GetContactsCount(); i++){
		        			PageView.this.GetPageData().GetContactsAt(i).ReadPhoneNumbers();
		        		}
					}
		        });
				t.start();
			}
		});
		pageData.SetOnPreferFacebookPhotoChangedListener(new Runnable() {
			public void run() {
				// The thread below reads the cached photos, which hold the old choice: SettingsChanged
				// drops them and binds again.
				recentSettingsChanged = true;
				Thread t = new Thread(new Runnable(){
		            @Override
					public void run() {
		        		for (int i=0; i < PageView.this.GetPageData().GetContactsCount(); i++){
		        			PageView.this.GetPageData().GetContactsAt(i).ReadPhoto();
		        		}
					}
		        });
				t.start();
			}
		});
		pageData.SetOnContactAddedListener(new PageData.ContactEventListener() {
			public void OnEvent(PageData page, ContactData contact) {
				// The first contact replaces the instruction text, so the whole area is rebuilt
				// instead of appending one tile.
				if (page.GetContactsCount() == 1){
					Populate();
				} else {
					ContactPhotoView v = new ContactPhotoView(GetQDialActivity(), contact);
					v.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							return OnContactTouch(view, event);
						}
					});
					iconArea.addView(v);
					RearrangeContactViews(false);
					
					// Posted so the scroll runs after the new tile is laid out and the content has
					// grown.
					PageView.this.post(new Runnable(){
		                public void run() {
		                	ScrollToBottom();
		                }
		            });
					
			        // Scrolling triggers the scroll listener set in BuildView, which disables
			        // horizontal paging; this turns it back on one second (1000 ms) later.
			        PageView.this.postDelayed(
			        new Runnable()
			        {
			            public void run ()
			            {
			                GetQDialActivity().EnableHorizontalScroll();
			            }
			        }, 1000);
				}
			}
		});

		pageData.SetOnContactRemovedListener(new PageData.ContactEventListener() {
			public void OnEvent(PageData page, ContactData contact) {
				// With no contacts left, Populate shows the instruction text in place of the
				// tiles.
				if (page.GetContactsCount() == 0){
					Populate();
				} else {
					for (int i = 0; i < iconArea.getChildCount(); i++)
					{
						ContactPhotoView cView = (ContactPhotoView)iconArea.getChildAt(i);
						// Tiles are matched by identity with the removed ContactData; only the
						// first match is removed.
						if (cView.GetContactData() == contact){
							iconArea.removeView(cView);
							break;
						}
					}
					RearrangeContactViews(true);
					
					PageView.this.post(new Runnable(){
		                public void run() {
		                	GetQDialActivity().EnableHorizontalScroll();
		                }
		            });
				}
			}
		});
	}

	
	private void BuildView(){
		// Each page is as wide as the display, so pages lie side by side one screen apart.
		setLayoutParams(new LinearLayout.LayoutParams(
				pageData.GetWidth(), LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);

		txtTitle = new TextView(GetQDialActivity());
		txtTitle.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		txtTitle.setTextColor(QDialActivity.TextColor);
		txtTitle.setTextSize(15);
		txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		txtTitle.setLines(1);
		txtTitle.setText(this.getPageName());
		// Created invisible and not attached; SetPageTitleDisplay uses the visibility as the
		// record of whether the title is in the layout.
		txtTitle.setVisibility(View.INVISIBLE);
		
		
		scrollView = new TeqVerticalScrollView(GetQDialActivity());
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		scrollView.setScrollbarFadingEnabled(true);
		scrollView.SetOnScrollChangedListener(new TeqVerticalScrollView.OnScrollChangedListener(){
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Any vertical scroll stops horizontal paging in the activity until something
                // enables it again.
                GetQDialActivity().DisableHorizontalScroll();
			}
		});
		addView(scrollView);

		iconArea = new AbsoluteLayout(GetQDialActivity());
		scrollView.addView(iconArea);
		
		if (pageData.GetAppData().GetPageTitleVisible())
			this.SetPageTitleDisplay(true);
		
		Populate();
	}
	
	private void Populate(){
		// Tiles are created in list order, so child order follows contact order at the time of the
		// call.
		iconArea.removeAllViews();
		
		if (pageData.GetContactsCount() > 0){
			for (int c=0; c < pageData.GetContactsCount(); c++ ){
				ContactData contact = pageData.GetContactsAt(c);
				
				ContactPhotoView v = new ContactPhotoView(GetQDialActivity(), contact);
				v.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						return OnContactTouch(view, event);
					}
				});
				iconArea.addView(v);
			}
			
			RearrangeContactViews(false);
		} else {
			TextView tv1 = new TextView(GetQDialActivity());
			tv1.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			tv1.setGravity(Gravity.CENTER);
			// Pushes the instruction text 30 mm down, converted to pixels for this screen.
			tv1.setPadding(0, TeqLib.PixelFromMm(GetQDialActivity(), 30), 0, 0);
			tv1.setText(GetQDialActivity().getResources().getString(R.string.page_addcontact_instruction));
			iconArea.addView(tv1);
		}
		
		needRepopulate = false;
	}
	
	/**
	 * Walks contacts in list order, finds each one's tile and places it in the next square cell.
	 * With 3 columns of 240 px, indexes 0, 1 and 2 go to x 0, 240 and 480 at y 0; after index 2,
	 * (2+1)%3 is 0, so index 3 goes to (0, 240). The dragged tile is not moved but still takes its
	 * cell, so the others leave its slot free.
	 */
	private void RearrangeContactViews(boolean animate){
		int colW = pageData.GetColumnWidth();
		int rowH = colW;
	
		int x = 0;
		int y = 0;
		for (int c=0; c < pageData.GetContactsCount(); c++ )
		{
			ContactData contact = pageData.GetContactsAt(c);
			for (int childIndex = 0; childIndex < iconArea.getChildCount(); childIndex++)
			{
		        if (iconArea.getChildAt(childIndex) instanceof ContactPhotoView) {
		        	ContactPhotoView photoView = (ContactPhotoView)iconArea.getChildAt(childIndex);
		        	if (photoView.GetContactData() == contact){
						if (this.draggingContact != photoView){
							photoView.SetLocation(x, y, animate);
						}
						
						x += colW;
						if ((c+1) % pageData.GetColumnNo() == 0){
							x = 0;
							y += rowH;
						}
		        	}
		        }
			}
		}
	}
	
	private void ScrollToBottom(){
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
	
	public void SetPageTitleDisplay(boolean visibility){
		// The visibility checks keep the title from being added twice or removed when not present.
		if ((visibility) && (txtTitle.getVisibility() == View.INVISIBLE)){
			txtTitle.setVisibility(VISIBLE);
			addView(txtTitle, 0);
		} else if ((!visibility) && (txtTitle.getVisibility() == View.VISIBLE)){
			txtTitle.setVisibility(INVISIBLE);
			removeView(txtTitle);
		}
	}
	
	private String getPageName() {
		// An empty page name shows the default name string resource.
		return pageData.GetPageName().contentEquals("") ?
				GetQDialActivity().getResources().getString(R.string.page_defaultname) :
				pageData.GetPageName();
	}
	
	
	public void PageSelected() {
		if (needRepopulate){
			Populate();
		}
	}

	private boolean OnContactTouch(View view, MotionEvent e){
		int colW = pageData.GetColumnWidth();
		int rowH = colW;
		
		// Outside ordering mode the touch is not consumed, so the tile's own handling runs and the
		// scroll view scrolls as usual.
		if (! GetQDialActivity().IsOrderingMode()){
			scrollView.ScrollEnabled = true;
			return false;
		}
		
		boolean IsHandled = false;
		
		ContactPhotoView cView = (ContactPhotoView) view;
		ContactData cData = cView.GetContactData();
		
		int action = e.getAction();
		int touchX = (int) e.getX();
		int touchY = (int) e.getY();
		int btnX = view.getLeft();
		int btnY = view.getTop();
		
		if (action == MotionEvent.ACTION_DOWN){
			// Brought to front so the dragged tile draws above the others.
			cView.bringToFront();
			draggingContact = cView;
			dragOffX = touchX;
			dragOffY = touchY;
			IsHandled = true;
		} else if( action == MotionEvent.ACTION_MOVE){
			// Event coordinates are relative to the tile, so the move is the difference from the
			// grab point: tile at (240, 0) grabbed at (50, 60) with the finger now at (80, 60)
			// moves to (270, 0).
			int newX = btnX + touchX - dragOffX;
			int newY = btnY + touchY - dragOffY;

			cView.SetLocation(newX, newY, false);

			int centerX = newX + (colW/2);
			int centerY = newY + (rowH/2);
			
			// The centre picks the cell: with 240 px cells, centre (390, 120) gives column 1, row
			// 0, index 3*0+1 = 1, clamped to the last contact index.
			int colNo = (int) Math.floor((double) centerX / colW);
			int rowNo = (int) Math.floor((double) centerY / rowH);
			
			int index = Math.max(0, Math.min(pageData.GetContactsCount()-1, pageData.GetColumnNo() * rowNo + colNo));
			
			if (pageData.IndexOfContact(cData) != index){
				pageData.ReorderContact(cData, index);
				RearrangeContactViews(true);
			}

			// Keeps the scroll view from taking over the gesture while a tile is dragged.
			scrollView.ScrollEnabled = false;
			int currentScrollY = scrollView.getScrollY();
			
			// Bands GetAutoScrollMargin pixels deep at the top and bottom of the visible area, in
			// content coordinates; a centre inside either band scrolls by GetAutoScrollStep on
			// each move event.
			int autoScrollTopMarginY = currentScrollY + GetQDialActivity().GetAutoScrollMargin(); 
			int autoScrollBottomMarginY = currentScrollY + (scrollView.getHeight() - GetQDialActivity().GetAutoScrollMargin());
			if (centerY < autoScrollTopMarginY){
				scrollView.smoothScrollTo(0, currentScrollY - GetQDialActivity().GetAutoScrollStep());
			} else if (centerY > autoScrollBottomMarginY){
				scrollView.smoothScrollTo(0, currentScrollY + GetQDialActivity().GetAutoScrollStep());
			}
			
			IsHandled = true;
		} else if( action == MotionEvent.ACTION_UP){
			// On release scrolling is restored and the dragged tile, no longer skipped, snaps into
			// its cell with the rest.
			scrollView.ScrollEnabled = true;
			draggingContact = null;
			RearrangeContactViews(true);
			
			IsHandled = true;
		}
		return IsHandled;
	}


	public void SetArranging(boolean val) {
		// Passes the ordering state to every tile in the area.
		for (int childIndex = 0; childIndex < iconArea.getChildCount(); childIndex++)
		{
	        if (iconArea.getChildAt(childIndex) instanceof ContactPhotoView) {
	        	ContactPhotoView photoView = (ContactPhotoView)iconArea.getChildAt(childIndex);
	        	photoView.SetArranging(val);
	        }
		}
	}
	public void SettingsChanged() {
		// Acts only when the photo preference changed since the last call, and starts the rebind
		// in the background.
		if (recentSettingsChanged){
			this.pageData.MarkAsUnbind();
			this.pageData.BindFromPhoneBook();
			recentSettingsChanged = false;
		}
	}
}
