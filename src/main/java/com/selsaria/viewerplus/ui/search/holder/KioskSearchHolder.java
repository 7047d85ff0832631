/*
 * Holds one search-result row that shows an issue card, finding the card view once so binding code
 * can reuse it when rows are recycled.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;

public class KioskSearchHolder extends RecyclerView.ViewHolder {
    public IssueCardView issueCardView;

    public KioskSearchHolder(View itemView) {
        super(itemView);
        issueCardView = (IssueCardView) itemView.findViewById(R.id.issue_card_view);
    }
}
