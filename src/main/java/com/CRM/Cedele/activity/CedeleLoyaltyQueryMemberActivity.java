/*
 * Shows a dialog fragment that asks for a card number. Search opens the member-view activity with
 * that value and closes the dialog, and Back just dismisses it. The field is read only when Search
 * is tapped and validate accepts it, so the value passed on is the untrimmed field text.
 */
package com.CRM.Cedele.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;

public class CedeleLoyaltyQueryMemberActivity extends DialogFragment {


    private EditText editTextCardNo = null;


    /**
     * Builds the dialog from a custom layout and stores the field reference, so onClickRegister
     * and validate rely on this having run first.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view =inflater.inflate(R.layout.crm_ascentis_query_member, null);
        editTextCardNo = (EditText) view.findViewById(R.id.editTextCardNo);

        // Both buttons call the public handlers, so the handlers hold all the logic for these
        // actions.
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel(v);
            }
        });

        view.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRegister(v);
            }
        });
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);


        // Create the AlertDialog object and return it
        return builder.create();
    }






    public void onClickCancel(View view) {
        this.dismiss();
    }

    public void onClickRegister(View view) {
        if (validate()){
            // The value goes under the "CARD_NRIC_NO" extra, the same key that
            // RegisterMemberActivity reads in onNewIntent and forwards.
            Intent intent = new Intent(getActivity().getBaseContext(), ViewMemberActivity.class);
            intent.putExtra("CARD_NRIC_NO",editTextCardNo.getText().toString());
            getActivity().startActivity(intent);
            this.dismiss();
        }

    }


    public boolean validate(){
        // Input that is blank or only spaces shows a long toast and returns false, so nothing is
        // launched. For example "  " trims to "" and is rejected.
        if (editTextCardNo.getText().toString().trim()==null || "".equals(editTextCardNo.getText().toString().trim())){
            Toast.makeText(getActivity().getBaseContext(), "Please enter Card No / NRIC.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

}
